/*
 * Stand-in for the face-detection app (com.abc.facedect, its MainActivity) that ReadFaceActivity
 * starts for InvokeActivity's liveness check (活体检验): it takes appName, transId and transData
 * (amt), shows its camera prompt, waits for the person (console: face, or face cancel) and answers
 * RESULT_OK with "pic" (the camera's picture, a JPEG in Base64) and "bio_rslt" ("1": a live
 * face), or RESULT_CANCELED. Host installs it under its own package (Host.install).
 */
package servers.face;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

public class FaceDetect extends Activity {
    public static final ComponentName COMPONENT = new ComponentName("com.abc.facedect", "com.abc.facedect.MainActivity");
    private static FaceDetect waiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView prompt = new TextView(this);
        prompt.setText("活体检测，请正视摄像头");
        setContentView(prompt);
        waiting = this;
        System.out.println("[face] " + getIntent().getStringExtra("transId") + " " + getIntent().getStringExtra("transData")
                + "，请正视摄像头");
    }

    /** The person looks at the camera (true), or cancels (false); false when nothing waits. */
    public static boolean answer(boolean live) {
        FaceDetect app = waiting;
        if (app == null || app.isFinishing()) {
            return false;
        }
        waiting = null;
        if (live) {
            Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GRAY);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            app.setResult(RESULT_OK, new Intent().putExtra("pic", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP))
                    .putExtra("bio_rslt", "1"));
        } else {
            app.setResult(RESULT_CANCELED);
        }
        System.out.println("[face] " + (live ? "活体检测通过" : "用户取消"));
        app.finish();
        return true;
    }
}
