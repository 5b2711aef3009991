package app.fill;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import dialog.ProgressFragment;

import java.lang.ref.WeakReference;

import jp.gr.java_conf.syou.tinysketch2.MainActivity;

import util.Native;

/**
 * Runs the native closed-region search off the UI thread behind a cancellable progress dialog, and
 * reports the result to a FillListener.
 */
public class FloodFillTask extends AsyncTask<Void, Integer, byte[]> {

	private final WeakReference<MainActivity> activityRef;
	private int startX;
	private int startY;
	private byte[] sourceData;
	private byte[] result;
	final private int width;
	final private int height;
	private boolean closed;
	private boolean ready = false;
	int[] region = new int[4];
	private ProgressFragment progressDialog;
	
	private FillListener listener = null;

	public FloodFillTask(MainActivity activity, byte[] sourceData, int width, int height, int startX,
			int startY, int fillColor, boolean closed) {
		// Held weakly so a running task does not keep the activity alive.
		activityRef = new WeakReference<MainActivity>(activity);
		this.width = width;
		this.height = height;
		
		// A start point outside the bitmap leaves ready false and no buffers allocated, so no
		// native call is made and listeners receive onFillCancelled.
		if (startX < 0 || startY < 0 || startX >= width || startY >= height) return;
		
		this.startX = startX;
		this.startY = startY;
		// Bounds start as the single start pixel, stored as xMin, yMin, xMax, yMax to match the
		// FillListener argument order.
		region[0] = region[2] = startX;
		region[1] = region[3] = startY;
		this.sourceData = sourceData;
		// The output buffer has the same length as the source.
		this.result = new byte[this.sourceData.length];
		this.closed = closed;	
		ready = true;  // is ready
	}
	
	public void setListener(FillListener listener) {
		this.listener = listener;
	}
	
	protected void deliverResult(byte[] result) {
		if (listener != null) {
			// ready is also cleared when the user cancels the dialog, so both paths report a
			// cancel rather than a partial result.
			if (isCancelled() || !ready) {
				listener.onFillCancelled();
			}
			else {
				listener.onFillComplete(result, width, height, region[0], region[1], region[2], region[3]);
			}
		}
		if (progressDialog != null) {
			progressDialog.dismissProgress();
		}
		progressDialog = null;
	}
	
	protected byte[] fillRegion(Void... params) {
		if (ready) {
			Native.searchClosedRegion(result, sourceData, width, height, startX, startY, closed, region, 50);
            return result;
		}
		else return null;
	}

	@Override
	protected byte[] doInBackground(Void... params) {
		return fillRegion(params);
	}
	
	 /**
     * Runs on the UI thread before {@link #doInBackground}.
     *
     * @see #onPostExecute
     * @see #doInBackground
     */
	@Override
	protected void onPreExecute() {
		if (activityRef != null) {
			 MainActivity activity = activityRef.get();
			 if (activity != null) {
				 progressDialog = ProgressFragment.newInstance(new ProgressFragment.CancelListener() {						
					@Override
					public void onCancel(DialogInterface dialog) {
						FloodFillTask.this.cancel(true);
						ready = false;
						// Android Toast
				    	MainActivity activity = activityRef.get();
						if (activity != null) {
							Toast.makeText(
									activity,
									android.R.string.cancel,
									Toast.LENGTH_SHORT)
							.show();
						}
					}
				});
				progressDialog.show(activity.getFragmentManager(), "progress");
			 }
		 }
			
	}

	/**
     * <p>Runs on the UI thread after {@link #doInBackground}. The
     * specified result is the value returned by {@link #doInBackground}.</p>
     *
     * <p>This method won't be invoked if the task was cancelled.</p>
     *
     * @param result The result of the operation computed by {@link #doInBackground}.
     *
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled(Object) 
     */
	protected void onPostExecute(byte[] result) {
		 deliverResult(result);
	}

	 /**
   * <p>Runs on the UI thread after {@link #cancel(boolean)} is invoked and
   * {@link #doInBackground(Object[])} has finished.</p>
   *
   * @see #cancel(boolean)
   * @see #isCancelled()
   */
	protected void onCancelled() {
      if (listener != null) {
    	  listener.onFillCancelled();
      }
      progressDialog.dismissProgress();
	  progressDialog = null;		
	}
}
