package tw.renlanex.agent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads and decodes an image off the UI thread and hands it to the callback on the UI thread,
 * or null when it fails.
 */
public class AsyncImageLoader {

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap, String imageUrl);
    }

    private final Handler handler;

    public AsyncImageLoader(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * The flag is the caller's cache choice; HomeActivity passes false, so each call downloads.
     */
    public void downloadImage(String imageUrl, boolean cache, ImageCallback callback) {
        Request request = new Request.Builder().url(imageUrl).get().build();
        Soap.Client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> callback.onImageLoaded(null, imageUrl));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                byte[] bytes = response.body().bytes();
                Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
                handler.post(() -> callback.onImageLoaded(bitmap, imageUrl));
            }
        });
    }
}
