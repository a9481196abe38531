/*
 * Runs MainActivity under Robolectric against a local server as an interactive console. The
 * preferences point the app at the server, then each line from standard input becomes a channel
 * call, a server command, a tap, a permission answer or the back key. After every command, show
 * advances the main looper and real time in steps. Between steps, host pops finishing activities,
 * returns their results, pushes activities the app started and records permission requests. It
 * then prints the reply, the visible texts, the dialog, and any new toast or notifications. The
 * fields hold this state across commands: the activity stack, pending result requests, the open
 * permission request, and what has already been printed.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obsarix.ds_app.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;
import mcsserver.McsServer;

/**
 * The start: the customer-service server stand-in and MainActivity under Robolectric, the Android
 * host here. Reads lines and prints, after each, the reply and what the app shows:
 * <pre>
 * METHOD [ARGUMENT]   a call on the flutter.io/customer channel, as the Dart side makes it
 *                     (ARGUMENT: JSON object, number or text)
 * agent COMMAND       an agent command for the server stand-in (see README)
 * tap ID|TEXT         a tap on a view by id name, or on a view, list row or dialog button by text
 * allow [PERMISSION]  grants the last permission request, as the system dialog does, or one
 *                     permission, as the system settings would
 * deny                refuses the last permission request, as the system dialog does
 * back                the back key
 * quit
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The head, read by peek, is the visible activity, and new activities are pushed onto it. The
     * last element is the first MainActivity.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * This holds intents started with a request code of 0 or more whose activity has not finished
     * yet. Only the most recent one is checked when an activity finishes.
     */
    private final List<Intent> requests = new ArrayList<>();
    private McsServer server;
    private Activity asker;
    /**
     * This is the permission request waiting for allow or deny, started by asker. Both are cleared
     * once it is answered.
     */
    private ShadowActivity.IntentForResult asked;
    /**
     * This counts the toasts already printed, so each show prints only a toast that appeared
     * since.
     */
    private int toasts;
    /**
     * An entry is the key plus the post time, so a notification reposted under the same key prints
     * again.
     */
    private final java.util.Set<String> notified = new java.util.HashSet<>();

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Only the run method is executed. The process exit code is 0 when it passes and 1
        // otherwise.
        boolean ok = new JUnitCore().run(Request.method(Start.class, "run")).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        server = new McsServer().start(0, 0);
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously before MainActivity is built, so the app reads the server's
        // protocol, host and REST port on first start.
        app.getSharedPreferences("jx_setting", Context.MODE_PRIVATE).edit().putString("protocol", "http")
                .putString("host", server.host()).putString("port", String.valueOf(server.restPort())).commit();
        // As Android does at install: the manifest's normal permissions are granted; the dangerous ones
        // come only from `allow`.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.VIBRATE);
        System.out.println("server stand-in: xmpp " + server.host() + ":" + server.xmppPort() + ", rest " + server.restPort());
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        show("started");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The loop ends at end of input, at "quit", or once the last activity has closed. Blank
        // lines are skipped without output.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try {
                // An exception from any command is printed as an error and reading continues.
                show(handle(line));
            } catch (Exception e) {
                show("error: " + e);
            }
            if (stack.isEmpty()) break;
        }
        server.stop();
    }

    private String handle(String line) throws Exception {
        // The limit of 2 keeps spaces inside the rest, so "tap Send now" targets "Send now". A
        // first word that is not a command becomes a channel method name.
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "agent":
                return server.command(rest);
            case "back":
                top().onBackPressed();
                return "back";
            case "tap":
                return tap(rest);
            case "allow":
            case "deny":
                return answer(words[0].equals("allow"), rest);
            default:
                return call(words[0], rest);
        }
    }

    /** A method call from the Dart side; the reply comes back through the result. */
    private String call(String method, String argument) throws Exception {
        Object value = null;
        // A JSON object becomes a String-to-String map. getString turns non-string values into
        // text, so {"n":1} passes "1".
        if (argument.startsWith("{")) {
            HashMap<String, String> map = new HashMap<>();
            JSONObject json = new JSONObject(argument);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            value = map;
        } else if (argument.matches("-?\\d+")) {
            value = Integer.valueOf(argument);
        } else if (!argument.isEmpty()) {
            value = argument;
        }
        StringBuilder reply = new StringBuilder();
        // peekLast is the bottom MainActivity, so channel calls reach it even while another
        // activity is on top.
        MainActivity main = (MainActivity) stack.peekLast().get();
        main.getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeMethod("flutter.io/customer", method, value,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply.append("reply: ").append(result);
                    }

                    @Override
                    public void notImplemented() {
                        reply.append("reply: not implemented");
                    }
                });
        // Only a reply delivered before invokeMethod returns is in this text. A later reply
        // appends to a builder that has already been returned.
        return reply.toString();
    }

    /** The system's part in permissions: its dialog answers the last request, its settings grant one. */
    private String answer(boolean allow, String permission) {
        // allow with a name grants it directly, with no request needed. deny ignores any name and
        // answers the open request.
        if (allow && !permission.isEmpty()) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            return "granted " + permission;
        }
        if (asked == null) return "no permission request";
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Entries left at 0 equal PERMISSION_GRANTED, so allow needs only the grant, while deny
        // marks each entry denied.
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
            else results[i] = PackageManager.PERMISSION_DENIED;
            // After a deny the rationale flag becomes true, as the system does after a refusal,
            // and after an allow it becomes false.
            shadowOf(asker.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], !allow);
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The result goes to the activity that asked, paired with the intent it started. Clearing
        // asked makes a second answer report no request.
        shadowOf(asker).receiveResult(asked.intent, Activity.RESULT_OK, data);
        asked = null;
        return (allow ? "allowed " : "denied ") + java.util.Arrays.toString(names);
    }

    private Activity top() {
        return stack.peek().get();
    }

    private String tap(String target) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes the tap ahead of the activity beneath it.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        try {
            // An id name found on R$id is tried first. If that view is absent or has no click
            // listener, the tap falls through to a text search.
            int id = Class.forName("com.quavenia.ui.R$id").getField(target).getInt(null);
            View view = root.findViewById(id);
            if (view != null && view.performClick()) return "tapped " + target;
        } catch (NoSuchFieldException e) {
            // not an id: a text
        }
        return tapText(root, target) ? "tapped " + target : "nothing shows " + target;
    }

    /** Taps a text as a finger would: on the nearest view above it that takes the tap. */
    private static boolean tapText(View root, String text) {
        TextView found = find(root, text);
        // The walk climbs from the matched text through its parents. The first parent with a click
        // listener is clicked. A view whose parent is an AdapterView gets an item click at its
        // position, and the climb continues if that returns false.
        for (View view = found; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.hasOnClickListeners()) return view.performClick();
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                if (list.performItemClick(view, position, list.getItemIdAtPosition(position))) return true;
            }
        }
        // The touch is used only when no ancestor took the tap.
        return found != null && touch(root, found);
    }

    /** A touch on the middle of a word laid over a button: it goes to the view under it. */
    private static boolean touch(View root, View word) {
        int[] at = new int[2];
        word.getLocationInWindow(at);
        // The centre is in window coordinates. For example, a word at (100, 40) that is 60 wide
        // and 20 high gives (130, 50).
        float x = at[0] + word.getWidth() / 2f, y = at[1] + word.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The non-short-circuit & sends the UP event even when nothing handled the DOWN event.
        return root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
                & root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The search is depth-first in child order over shown views only, and it returns the first
     * TextView whose text equals the target exactly.
     */
    private static TextView find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        // A non-empty TextView is listed, and an empty one adds nothing. Group children are
        // collected in depth-first order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Lets the app's threads work and time pass, plays the host's part for what the app started, then prints. */
    private void show(String reply) throws Exception {
        // Thirty rounds give 1.5 s of looper time and 1.5 s of real time. The sleep lets
        // background threads, such as network calls to the server, progress, and host runs between
        // rounds so that activity changes settle.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            host();
        }
        System.out.println(reply);
        if (stack.isEmpty()) {
            System.out.println("the app is closed");
            return;
        }
        Activity top = top();
        System.out.println("screen: " + top.getClass().getSimpleName() + " " + texts(top.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        // If several toasts appeared during one command, only the latest text is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager notifications = (NotificationManager) top.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : shadowOf(notifications).getActiveNotifications()) {
            // A notification already printed with the same key and post time is skipped.
            if (!notified.add(n.getKey() + n.getPostTime())) continue;
            System.out.println("notification: " + n.getNotification().extras.getCharSequence("android.title")
                    + " / " + n.getNotification().extras.getCharSequence("android.text"));
        }
    }

    /** Starts the activities the app asked for, sends results back and prints intents for other apps. */
    @SuppressWarnings("unchecked")
    private void host() throws Exception {
        // Finishing activities are destroyed one after another until a live one is on top. A
        // finish that leaves nothing ends the app.
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            Activity finished = done.get();
            done.pause().stop().destroy();
            if (stack.isEmpty()) return;
            Intent request = requests.isEmpty() ? null : requests.get(requests.size() - 1);
            // Only the newest pending request is compared. The finished activity's result code and
            // intent go to the new top when the class names match.
            if (request != null && request.getComponent().getClassName().equals(finished.getClass().getName())) {
                requests.remove(request);
                shadowOf(top()).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            }
            // The revealed activity is restarted and resumed, as it would be when it becomes
            // visible again.
            stack.peek().restart().resume();
        }
        // This takes one start recorded by the top activity. Further starts are picked up in later
        // rounds of show.
        ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        if (next == null) return;
        Intent intent = next.intent;
        // An intent without a component is either a permission request, kept for allow or deny, or
        // an intent for another app, which is only printed.
        if (intent.getComponent() == null) {
            String[] permissions = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            System.out.println(permissions != null ? "permission request: " + java.util.Arrays.toString(permissions)
                    : "intent out: " + intent.getAction() + " " + intent.getData());
            if (permissions != null) {
                asker = top();
                asked = next;
            }
            return;
        }
        // A plain startActivity records -1, so only starts that expect a result wait in requests.
        if (next.requestCode >= 0) requests.add(intent);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The current top is paused and stopped before the new activity is pushed and set up with
        // the app's intent.
        stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }
}
