/*
 * Builds a plain welcome tab: one instruction label in a single-column grid, placed between two
 * empty labels.
 */
package t3.dataman.gui.welcometab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class WelcomeTabBasic extends WelcomeTab
{
	final Label lblInstr; 
	
	WelcomeTabBasic(Composite parent)
	{
		super(parent, SWT.NONE);
		setLayout(new GridLayout(1, false));	
		
		// Both margin labels grab extra height equally and split any leftover space, so the
		// instruction stays vertically centered when the tab resizes.
		Label topMargin = new Label(this, SWT.NONE);
		topMargin.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		lblInstr = new Label(this, SWT.CENTER);
		lblInstr.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblInstr.setText("Click on the \"Connect\" icon to connect to a database server");
		
		Label bottomMargin = new Label(this, SWT.NONE);
		bottomMargin.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}
}
