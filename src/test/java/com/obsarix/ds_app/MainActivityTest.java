/*
 * Calls MainActivity's method channel from the test, as the Dart side would, through the engine's
 * binary messenger, and records each reply as text. The tests cover several methods. update starts
 * a view intent for a URL. initCustomer and customer set the configuration and open the customer
 * service screen. permission answers false and asks with a hint dialog, toasts after a denial, or
 * answers true once granted. logout clears the session, and an unknown method is reported as not
 * implemented.
 */
package com.obsarix.ds_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.quavenia.im.chat.common.entity.JXCustomerConfig;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.chat.manager.McsTestSupport;
import com.quavenia.ui.view.JXInitActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;

import io.flutter.plugin.common.MethodChannel;

/** The flutter.io/customer channel, called as the Dart side calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * Shared by every call and cleared at its start.
     */
    private final StringBuilder reply = new StringBuilder();

    @Before
    public void start() {
        // setup runs the activity through create, start and resume, so its Flutter engine is ready
        // for calls.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String call(String method, Object argument) {
        reply.setLength(0);
        // call reads reply right after invoking, so it relies on the handler answering within the
        // call; a later answer would read as an empty string.
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeMethod("flutter.io/customer", method,
                argument, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        // Booleans come back as "true" or "false", and a null result as "null".
                        reply.append(result);
                    }

                    @Override
                    public void notImplemented() {
                        reply.append("not implemented");
                    }
                });
        return reply.toString();
    }

    @Test
    public void updateOpensTheUrlOutside() {
        call("update", "https://example.com/app.apk");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent's data carries the URL passed as the argument.
        assertEquals(Uri.parse("https://example.com/app.apk"), intent.getData());
    }

    @Test
    public void customerSetsTheConfigAndOpensCustomerService() {
        call("initCustomer", "obsarix#dsapp");
        // The app key is stored exactly as sent.
        assertEquals("obsarix#dsapp", JXConfigManager.getInstance().getAppKey());

        HashMap<String, String> info = new HashMap<>();
        info.put("cid", "c1");
        // The crm value is sent in brackets and the stored remark comes back without them.
        info.put("crm", "[VIP,老客户]");
        call("customer", info);
        JXCustomerConfig config = JXImManager.Config.getInstance().getCustomerConfig();
        assertEquals("c1", config.getCid());
        assertEquals("VIP,老客户", config.getRemark());
        // The customer call also starts JXInitActivity, which is taken from the started-activity
        // queue here.
        assertEquals(JXInitActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** On a fresh screen: Android answers a second request at once while one is open. */
    private void assertRequested(int type, String... permissions) {
        // Each call replaces activity, so any later step in the caller works on the last screen
        // built.
        start();
        // "false" means the permission is not held yet and a request is now pending.
        assertEquals("false", call("permission", type));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(permissions), Arrays.asList(request.requestedPermissions));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void permissionAnswersGrantedOrAsksWithAHintOrToastsAfterADenial() {
        // Types 1 and 3 both ask for READ_MEDIA_IMAGES; type 2 asks for CAMERA.
        assertRequested(1, Manifest.permission.READ_MEDIA_IMAGES);
        assertRequested(2, Manifest.permission.CAMERA);
        assertRequested(3, Manifest.permission.READ_MEDIA_IMAGES);

        // The dialog from the last request, made for type 3 on the current activity.
        Dialog hint = ShadowDialog.getLatestDialog();
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Once a permission result arrives, here a camera denial, the hint is closed.
        assertFalse(hint.isShowing());

        // With the rationale flag set, the activity treats camera as denied before and toasts
        // instead of asking again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertEquals("false", call("permission", 2));
        assertEquals("获取相机失败，请到系统设置中授权相机权限！", ShadowToast.getTextOfLatestToast());

        // With camera granted, the same call answers "true" at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("true", call("permission", 2));
    }

    @Test
    public void savePictureAnswersGrantedWithStorageAccess() {
        // Type 3 checks READ_MEDIA_IMAGES, so granting it alone is enough.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals("true", call("permission", 3));
    }

    @Test
    public void logoutLogsTheVisitorOut() throws Exception {
        McsTestSupport support = new McsTestSupport();
        // A logged-in user gives logout a username and database to clear.
        JXImManager.Login.getInstance().login("u9");
        call("logout", null);
        assertNull(JXEntityFactory.getInstance().getSession().getCurrentUsername());
        // Logout also leaves the store with no open database helper.
        assertNull(JXEntityFactory.getInstance().getOpenHelper().getSQLiteOpenHelper());
        support.close();
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // "share" has no handler, so the notImplemented branch fills the reply.
        assertEquals("not implemented", call("share", "x"));
    }
}
