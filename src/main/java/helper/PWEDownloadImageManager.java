/*
 * Downloads a bitmap from the first URL on a background thread, waits a random 0 to 399 ms, then
 * on the main thread sets it into the image view and saves it under fileName through
 * PWECacheImageManager. setImageView must be called before a successful download finishes, since
 * onPostExecute uses the view without a null check.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

public class PWEDownloadImageManager  extends AsyncTask<String, Void,Bitmap> {

    String fileName = "";
    Context context;
    Random random = new Random();

    public PWEDownloadImageManager(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    ImageView imageView;

    public void setImageView(ImageView imageView){
        this.imageView=imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = (InputStream) new URL(urls[0]).getContent();
            bitmap = BitmapFactory.decodeStream(in);

        } catch (Exception e) {
        }
        finally {
            if (in != null) {
                try {
                    in.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }

        //random delay of up to 400 ms before returning
        long sleepMillis = random.nextInt(400);
        try {
            Thread.sleep(sleepMillis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        return bitmap;
    }
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // A null bitmap leaves the image view as it was and saves nothing to the cache.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            PWECacheImageManager.saveImage(context,fileName,bitmap);
        }
    }
}
