/*
 * Tests SignatureA, started with type "delivery" and id "42": drawing, uploading to SignageURL on
 * a loopback MockWebServer, reply handling, and the pen colour and cancel buttons. The reply
 * callback needs the main looper, so the tests poll the progress dialog while idling it. Buttons
 * are found by their visible text, so the labels "Save", "Theme", "Black" and "Cancel" are part of
 * what is checked.
 */
package ch.joins.workaround.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import ch.joins.workaround.R;
import ch.joins.workaround.support.Preference;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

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

    /** With a reply, SignageURL points at a mock server that gives it. */
    private SignatureA open(String reply) throws Exception {
        // With null, no server starts and SignageURL is not set here.
        if (reply != null) {
            server.enqueue(new MockResponse().setBody(reply));
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            pref.putString("SignageURL", server.url("/sign").toString());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignatureA.class)
                .putExtra("type", "delivery").putExtra("id", "42");
        return Robolectric.buildActivity(SignatureA.class, intent).setup().get();
    }

    private static void draw(SignatureA a) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Four events 20 ms apart, from (20,40) to (110,70), form one stroke, so the view is
            // no longer empty.
            a.signatureView.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, actions[i], 20 + i * 30, 40 + i * 10, 0));
        }
    }

    private static void click(SignatureA a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text matches; if none does, get(0) throws.
        found.get(0).performClick();
    }

    private static void awaitReply(SignatureA a) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds, and idles the looper each time so
        // the reply callback can run and close the dialog.
        for (int i = 0; i < 200 && a.dialog.isShowing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void saveUploadsSignatureAndClosesOnMsg() throws Exception {
        pref.putString("APIKey", "key-1");
        SignatureA a = open("{\"msg\":\"Signature stored\"}");
        draw(a);
        click(a, "Save");
        // The main looper has not been idled yet, so the reply cannot have closed the dialog at
        // this point.
        assertEquals("Uploading...", shadowOf(a.dialog).getMessage().toString());

        String body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        assertFalse(a.base64Img.isEmpty());
        // "signature=" checks only that the field is present, not its long base64 value.
        for (String field : new String[]{"apikey=key-1", "setSignature=1", "type=delivery", "id=42", "signature="}) {
            assertTrue(body, body.contains(field));
        }
        awaitReply(a);
        assertEquals("Signature stored", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void replyWithoutMsgOrNoUrlClosesDialogAndKeepsScreen() throws Exception {
        // The reply has no msg field: after the dialog closes, one request has been made and the
        // screen stays open.
        SignatureA a = open("{\"status\":\"ok\"}");
        click(a, "Save");
        awaitReply(a);
        assertEquals(1, server.getRequestCount());
        assertFalse(a.isFinishing());

        // With SignageURL empty, Save sends nothing, and the dialog is already closed when the
        // click returns.
        pref.putString("SignageURL", "");
        click(a, "Save");
        assertFalse(a.dialog.isShowing());
        assertFalse(a.isFinishing());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void colourButtonsSwitchPenAndMarkerAndCancelClears() throws Exception {
        SignatureA a = open(null);
        // Reads the view's private mPaint by reflection to see the pen colour.
        Paint paint = ReflectionHelpers.getField(a.signatureView, "mPaint");

        click(a, "Theme");
        assertEquals(a.getResources().getColor(R.color.colorPrimary), paint.getColor());
        assertEquals(View.VISIBLE, a.btnTheme.getVisibility());
        // The chosen colour's button stays visible and the other one hides; choosing Black
        // reverses both.
        assertEquals(View.INVISIBLE, a.btnBlack.getVisibility());

        click(a, "Black");
        assertEquals(Color.BLACK, paint.getColor());
        assertEquals(View.VISIBLE, a.btnBlack.getVisibility());
        assertEquals(View.INVISIBLE, a.btnTheme.getVisibility());

        draw(a);
        assertFalse(a.signatureView.isEmpty());
        click(a, "Cancel");
        assertTrue(a.signatureView.isEmpty());
    }
}
