package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups (DownloadTask, AssetInfoTask, FileInfoTask), so an activity
 * can hold and cancel whichever one is running.
 */
public abstract class LoaderTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
