package app.fill;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import dialog.ProgressFragment;

import java.lang.ref.WeakReference;

import jp.gr.java_conf.syou.tinysketch2.MainActivity;

import util.Native;

/**
 * Same lifecycle as FloodFillTask, but runs the native tone fill over the closed region.
 */
public class ToneFillTask extends AsyncTask<Void, Integer, byte[]> {

	private final WeakReference<MainActivity> activityRef;
	private int startX;
	private int startY;
	private byte[] sourceData;
	private byte[] result;
	final private int width;
	final private int height;
	final private int size;
    final private int densityStop;
    final private int toneId;
    /**
     * Tone parameters are passed unchanged to the native call, in the order size, angle,
     * density, densityStop, toneId.
     */
    final private int density;
    final private double angle;
	private boolean ready = false;
	int[] region = new int[4];
	private ProgressFragment progressDialog;
	
	private FillListener listener = null;

	public ToneFillTask(MainActivity activity, byte[] sourceData, int width, int height, int startX,
			int startY, int fillColor, int size, double angle, int density, int densityStop, int toneId) {
		activityRef = new WeakReference<MainActivity>(activity);
		this.width = width;
		this.height = height;
		this.angle = angle;
		this.size = size;
		this.densityStop = densityStop;
		this.toneId = toneId;
		this.density = density;
		
		// Tone settings are stored before this check. An out-of-range start leaves ready false and
		// sourceData null, so the task reports a cancel.
		if (startX < 0 || startY < 0 || startX >= width || startY >= height) return;
		
		this.startX = startX;
		this.startY = startY;
		// region holds xMin, yMin, xMax, yMax, seeded with the start pixel and handed to the
		// native call.
		region[0] = region[2] = startX;
		region[1] = region[3] = startY;
		this.sourceData = sourceData;
		this.result = new byte[this.sourceData.length];
		ready = true;  // is ready
	}
	
	public void setListener(FillListener listener) {
		this.listener = listener;
	}
	
	protected void deliverResult(byte[] result) {
		if (listener != null) {
			// Covers both an invalid start point and a dialog cancel, which clears ready.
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
	
	protected byte[] fillTone(Void... params) {
		if (ready) {
			Native.drawToneClosedRegion(result, sourceData, width, height, startX, startY, region, size, angle, density, densityStop, toneId);
            return result;
		}
		else return null;
	}

	@Override
	protected byte[] doInBackground(Void... params) {
		return fillTone(params);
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
						// cancel(true) interrupts the worker, and AsyncTask then runs onCancelled
						// in place of onPostExecute.
						ToneFillTask.this.cancel(true);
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
      // Dismisses the dialog here too, since deliverResult is not reached after a cancel.
      if (listener != null) {
    	  listener.onFillCancelled();
      }
      progressDialog.dismissProgress();
	  progressDialog = null;		
	}
}
