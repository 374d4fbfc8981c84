package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29185$19
    implements Runnable
{
    final Audio29185 this$0;

    Audio29185$19(Audio29185 audio29185)
    {
        this$0 = audio29185;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
