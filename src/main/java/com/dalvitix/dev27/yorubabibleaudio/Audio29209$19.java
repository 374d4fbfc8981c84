package com.dalvitix.dev27.yorubabibleaudio;

import android.widget.Toast;

final class Audio29209$19
implements Runnable {
    final Audio29209 this$0;

    Audio29209$19(Audio29209 audio29209) {
        this.this$0 = audio29209;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
