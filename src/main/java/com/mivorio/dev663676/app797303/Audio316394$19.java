package com.mivorio.dev663676.app797303;

import android.widget.Toast;

final class Audio316394$19
    implements Runnable
{
    final   Audio316394 audio;

     Audio316394$19(Audio316394 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Removes dialog 3 and shows a toast; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
