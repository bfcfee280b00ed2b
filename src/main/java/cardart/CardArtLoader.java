/*
 * Performs one blocking backend POST with the tenant id, then decodes the Base64 image field into
 * a Bitmap. Failures are logged under the CardSDK tag.
 */
package cardart;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.dorvero.trsdk.CardBackendTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import lock.LockHolder;

/**
 * Loads the tenant's card art from the card backend ("cardart"), on the caller's thread, and gives
 * the SDK's lock back. Returns null when the backend cannot be reached or has no image.
 */
public final class CardArtLoader {

    private CardArtLoader() {
    }

    public static Bitmap load(String tenantId) {
        try {
            JSONObject request = new JSONObject();
            request.put("tenantId", tenantId);
            JSONObject answer = CardBackendTask.post("cardart", request);
            if (!"OK".equals(answer.optString("result"))) {
                Log.w("CardSDK", "GET_CARDART: " + answer.optString("errorCode"));
                return null;
            }
            byte[] png = Base64.decode(answer.getString("image"), Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, which reaches the
            // caller as the same null as a failure.
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (IOException | JSONException e) {
            Log.w("CardSDK", "GET_CARDART: " + e);
            return null;
        } finally {
            // Running in finally, the release happens after a success, a refused answer or an
            // exception alike.
            LockHolder.release();
        }
    }
}
