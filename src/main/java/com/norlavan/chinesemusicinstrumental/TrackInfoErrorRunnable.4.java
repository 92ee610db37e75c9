package com.norlavan.chinesemusicinstrumental;

import android.widget.Toast;

/**
 * A track information error runnable.
 *
 * @see TrackInfoResetRunnable
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Radio247838 owner;

    /**
     * Constructor.
     *
     * @param owner The controlling object.
     */
    TrackInfoErrorRunnable(Radio247838 owner)
    {
        this.owner = owner;
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run()
    {
        // Dialog 3 is removed even when the lookup fails, so the user sees only the toast.
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
