package t3.utils.gui.notifications;

/**
 * A window that has a {@link NotificationBar}.
 */
public interface NotificationHost {

	NotificationBar getNotificationBar();
}
