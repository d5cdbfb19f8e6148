package t3.utils.validation;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Lets only digits into a text field.
 */
public class NumberVerifier implements VerifyListener {

	@Override
	public void verifyText(VerifyEvent e) {
		e.doit = e.text.chars().allMatch(Character::isDigit);
	}
}
