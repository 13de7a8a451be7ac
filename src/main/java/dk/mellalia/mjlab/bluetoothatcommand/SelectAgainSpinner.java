/*
 * Only the one-argument setSelection changes: Spinner does the selecting, then the listener is
 * called by hand with the selected view and id if the position did not change.
 */
package dk.mellalia.mjlab.bluetoothatcommand;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that also tells its OnItemSelectedListener when the item already selected is picked
 * again, so the same command can be sent twice. A new item is told once, by Spinner itself.
 */
public class SelectAgainSpinner extends Spinner {

	public SelectAgainSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelection(int position) {
		// Read before super.setSelection, after which the two positions would always match.
		boolean sameSelected = position == getSelectedItemPosition();
		super.setSelection(position);
		if (sameSelected && getOnItemSelectedListener() != null) {
			getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}
}
