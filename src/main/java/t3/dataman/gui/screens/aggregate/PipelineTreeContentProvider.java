package t3.dataman.gui.screens.aggregate;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The pipeline tree's content: the stages, in order, as top-level elements without children. The
 * input is the list of stages or an array of them.
 */
public class PipelineTreeContentProvider implements ITreeContentProvider {

	public PipelineTreeContentProvider() {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		}
		if (inputElement instanceof List) {
			return ((List<?>) inputElement).toArray();
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return false;
	}
}
