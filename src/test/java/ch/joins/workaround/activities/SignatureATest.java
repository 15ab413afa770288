package ch.joins.workaround.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ch.joins.workaround.R;
import ch.joins.workaround.support.Preference;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SignatureATest {

    private final Preference pref = Preference.getInstance(RuntimeEnvironment.getApplication());
    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private SignatureA open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignatureA.class)
                .putExtra("type", "delivery").putExtra("id", "42");
        return Robolectric.buildActivity(SignatureA.class, intent).setup().get();
    }

    private String serverUrl() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return server.url("/sign").toString();
    }

    private static void draw(SignatureA a) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            a.signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], 20 + i * 30, 40 + i * 10, 0));
        }
    }

    private static void click(SignatureA a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Runs the main looper until Volley has handed over the reply and the dialog is gone. */
    private static void awaitReply(SignatureA a) throws InterruptedException {
        for (int i = 0; i < 200 && a.dialog.isShowing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void saveUploadsSignatureAndClosesOnMsg() throws Exception {
        pref.putString("SignageURL", serverUrl());
        pref.putString("APIKey", "key-1");
        server.enqueue(new MockResponse().setBody("{\"msg\":\"Signature stored\"}"));
        SignatureA a = open();
        draw(a);
        assertFalse(a.signatureView.isEmpty());

        click(a, "Save");
        assertTrue(a.dialog.isShowing());
        assertEquals("Uploading...", shadowOf(a.dialog).getMessage().toString());

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("apikey=key-1") && body.contains("setSignature=1")
                && body.contains("type=delivery") && body.contains("id=42"));
        assertTrue(body, body.contains("signature=" + java.net.URLEncoder.encode(a.base64Img, "UTF-8")));
        assertFalse(a.base64Img.isEmpty());

        awaitReply(a);
        assertEquals("Signature stored", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void replyWithoutMsgClosesDialogAndKeepsScreen() throws Exception {
        pref.putString("SignageURL", serverUrl());
        server.enqueue(new MockResponse().setBody("{\"status\":\"ok\"}"));
        SignatureA a = open();
        click(a, "Save");

        awaitReply(a);
        assertEquals(1, server.getRequestCount());
        assertFalse(a.dialog.isShowing());
        assertFalse(a.isFinishing());
    }

    @Test
    public void withoutSignageUrlNothingIsSent() {
        SignatureA a = open();
        click(a, "Save");

        assertFalse(a.dialog.isShowing());
        assertFalse(a.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void colourButtonsSwitchPenAndMarkerAndCancelClears() {
        SignatureA a = open();
        Paint paint = ReflectionHelpers.getField(a.signatureView, "mPaint");

        click(a, "Theme");
        assertEquals(a.getResources().getColor(R.color.colorPrimary), paint.getColor());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnThemeHigh).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btnBlackHigh).getVisibility());

        click(a, "Black");
        assertEquals(Color.BLACK, paint.getColor());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btnThemeHigh).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnBlackHigh).getVisibility());

        draw(a);
        click(a, "Cancel");
        assertTrue(a.signatureView.isEmpty());
    }
}
