/*
 * Drives CallService through its telecom binder the way the system would, adding and updating
 * calls as ParcelableCall objects. Every request the app sends back to telecom is captured as a
 * string by a proxy adapter. Each test opens CallActivity with the intent the service starts, then
 * presses the screen's buttons, the call banner or a notification action. It checks both the
 * screen and the captured commands. Static call state is reset in setUp, and tearDown disconnects
 * calls 1 and 2 through the binder, so every test must call bind first.
 */
package com.meltara.smartnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.view.View;
import android.widget.TextView;

import com.android.internal.telecom.IInCallAdapter;
import com.android.internal.telecom.IInCallService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.meltara.smartnotify.dialer.services.CallService;
import stubs.providers.StandInProviders;
import unnamed.AppSettings;
import unnamed.CallRegistry;

@RunWith(RobolectricTestRunner.class)
public class InCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each adapter call is recorded as its method name and argument list, such as "answerCall [1,
     * 0]"; tests look for these exact strings.
     */
    private final List<String> commands = new ArrayList<>();
    /**
     * The binder side of CallService, used to play telecom's part; set by bind().
     */
    private IInCallService telecom;
    private ServiceController<BackgroundService> background;
    /**
     * Every call screen opened, so tearDown can close them all.
     */
    private final java.util.List<ActivityController<CallActivity>> screens = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandInProviders.register();
        AppSettings.loadSettings(app, true, false);
        // a new process: no calls, microphone on
        CallRegistry.calls.clear();
        CallActivity.muted = false;
        ContentResolver resolver = app.getContentResolver();
        ContentValues v = new ContentValues();
        v.put("display_name", "Anna Berg");
        long contact = Long.parseLong(resolver.insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
        v = new ContentValues();
        v.put("contact_id", contact);
        v.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put("data1", "+420601111111");
        // The mobile phone type is what makes the screen label the number Mobile.
        v.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
    }

    @After
    public void tearDown() throws Exception {
        // the calls end and the background service stops, as on the device
        for (String id : new String[] {"1", "2"}) telecom.updateCall(call(id, Call.STATE_DISCONNECTED, "", 0, 0));
        // Idling lets the disconnects reach the screens and the notification before the service
        // and screens are torn down.
        idle();
        if (background != null) background.destroy();
        // the call screen closes with the calls
        for (ActivityController<CallActivity> screen : screens) screen.pause().stop().destroy();
    }

    /** The system's telecom side binds the service and keeps what the app asks it to do. */
    private CallService bind() throws Exception {
        CallService service = Robolectric.setupService(CallService.class);
        ReflectionHelpers.setField(service, "mPhone", null);
        // Binding with the InCallService interface action returns the IInCallService binder,
        // wrapped here so the test can call it directly.
        telecom = IInCallService.Stub.asInterface(service.onBind(new Intent(InCallService.SERVICE_INTERFACE)));
        // A dynamic proxy implements IInCallAdapter: every call with arguments is logged into
        // commands and answers null, so nothing reaches a real telecom; calls without arguments
        // are not logged.
        telecom.setInCallAdapter((IInCallAdapter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IInCallAdapter.class},
                (proxy, method, args) -> {
                    if (args != null) commands.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                }));
        idle();
        return service;
    }

    private ActivityController<CallActivity> open(Intent started) {
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, started).setup();
        screens.add(screen);
        return screen;
    }

    private static ParcelableCall call(String id, int state, String number, int capabilities, long connected) {
        // Builds a call with a tel handle, the given state, capabilities and connect time, created
        // now, with one canned SMS reply, Call you back, and no child or conferenceable calls.
        return new ParcelableCall.ParcelableCallBuilder().setId(id).setState(state).setHandle(Uri.parse("tel:" + number))
                .setCapabilities(capabilities).setConnectTimeMillis(connected).setCreationTimeMillis(System.currentTimeMillis())
                .setCannedSmsResponses(Arrays.asList("Call you back")).setChildCallIds(Collections.emptyList())
                .setConferenceableCallIds(Collections.emptyList()).createParcelableCall();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity screen, int parent, int id) {
        View v = screen.findViewById(parent);
        // An id of -1 reads the text of the parent view itself.
        return ((TextView) (id == -1 ? v : v.findViewById(id))).getText().toString();
    }

    private static void click(android.view.View root, int id) {
        root.findViewById(id).performClick();
        // Idles so the click's effects have run before the caller checks them.
        idle();
    }

    @Test
    public void incomingCallAnsweredFromTheBannerThenKeypadHoldMuteAndEndFromTheNotification() throws Exception {
        bind();
        // the background service runs in the app; the call banner goes into its window manager
        background = Robolectric.buildService(BackgroundService.class).create();
        // Both hold capabilities are set, so the hold button is offered.
        int canHold = Call.Details.CAPABILITY_HOLD | Call.Details.CAPABILITY_SUPPORT_HOLD;
        telecom.addCall(call("1", Call.STATE_RINGING, "+420601111111", canHold, 0));
        idle();

        // Adding a ringing call starts CallActivity; the test opens it with that same intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<CallActivity> controller = open(started);
        CallActivity screen = controller.get();
        idle();
        assertEquals("Anna Berg", text(screen, R.id.call_name));
        // The number is shown formatted and prefixed with the contact's phone type.
        assertEquals("Mobile: +420 601 111 111", text(screen, R.id.call_number));
        assertEquals("Ringing", text(screen, R.id.call_state));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // 834831 is the id the call notification is posted under, titled with the caller's name.
        assertEquals("Anna Berg", shadowOf(nm).getNotification(834831).extras.getString(Notification.EXTRA_TITLE));

        // away from the screen the banner shows the caller; its answer button answers through ActionReceiver
        controller.pause();
        // The banner is read from a static field on BackgroundService rather than looked up in a
        // window.
        View banner = BackgroundService.callOverlay;
        assertEquals("Anna Berg", ((TextView) banner.findViewById(R.id.name)).getText().toString());
        click(banner, R.id.answerbutton);
        // answerCall's second argument is the video state, 0 for audio only; commands is printed
        // if the check fails.
        assertTrue(commands.toString(), commands.contains("answerCall [1, 0]"));
        controller.resume();
        // Connected five seconds ago, so the call timer has a running time to show.
        telecom.updateCall(call("1", Call.STATE_ACTIVE, "+420601111111", canHold, System.currentTimeMillis() - 5000));
        idle();
        assertEquals(View.VISIBLE, screen.callTimer.getVisibility());

        // keypad tones, hold, mute
        click(screen.buttonPanel, R.string.keypad);
        // Buttons use their label string resource ids as view ids, so R.string.dialpad_5_number
        // finds the 5 key.
        click(screen.rootLayout, R.string.dialpad_5_number);
        assertEquals("5", text(screen, R.id.call_dialpadNumber));
        // The tone is sent for call 1 with the character 5.
        assertTrue(commands.toString(), commands.contains("playDtmfTone [1, 5]"));
        click(screen.buttonPanel, R.string.mute);
        assertTrue(commands.toString(), commands.contains("mute [true]"));
        click(screen.buttonPanel, R.string.holdcall);
        // Holding must not unmute: no mute [false] may follow the earlier mute.
        assertTrue(commands.toString(), commands.contains("holdCall [1]") && !commands.contains("mute [false]"));
        click(screen.buttonPanel, R.string.speaker);
        // The second argument, a Bluetooth address, is null for the speaker route.
        assertTrue(commands.toString(), commands.contains("setAudioRoute [" + CallAudioState.ROUTE_SPEAKER + ", null]"));

        // the notification follows the call; its end button ends it through ActionReceiver
        Notification ongoing = shadowOf(nm).getNotification(834831);
        // The ongoing notification's first action is End.
        assertEquals(app.getString(R.string.end), ongoing.actions[0].title.toString());
        // Sending the action's PendingIntent acts as a tap on it.
        ongoing.actions[0].actionIntent.send();
        idle();
        assertTrue(commands.toString(), commands.contains("disconnectCall [1]"));
        // Telecom then reports the call disconnected, which empties the registry, shows Call ended
        // and removes the notification.
        telecom.updateCall(call("1", Call.STATE_DISCONNECTED, "+420601111111", canHold, System.currentTimeMillis() - 5000));
        idle();
        assertTrue(CallRegistry.calls.isEmpty());
        assertEquals("Call ended", text(screen, R.id.call_state));
        assertNull(shadowOf(nm).getNotification(834831));
    }

    @Test
    public void ringingCallBroughtToFrontThenDeclinedWithAQuickReply() throws Exception {
        bind();
        telecom.addCall(call("1", Call.STATE_RINGING, "+420777000999", 0, 0));
        idle();
        CallActivity screen = open(shadowOf(app).getNextStartedActivity()).get();
        idle();
        // telecom brings the call to the front: the call screen, with its keypad
        telecom.bringToForeground(true);
        idle();
        // bringToForeground starts CallActivity again with showdialpad set to true.
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), front.getComponent().getClassName());
        assertTrue(front.getBooleanExtra("showdialpad", false));
        click(screen.buttonPanel, R.string.message);
        // The quick replies are added as views with ids from 1000; the first holds the canned
        // response.
        View reply = screen.rootLayout.findViewById(1000);
        assertEquals("Call you back", ((TextView) reply).getText().toString());
        reply.performClick();
        // rejectCall carries the call id, true to send a message, and the message text.
        assertTrue(commands.toString(), commands.contains("rejectCall [1, true, Call you back]"));
    }

    @Test
    public void addCallIsOnlyOfferedWhenTelecomTakesMoreCallsAndTurnsIntoMergeForADialingSecondCall() throws Exception {
        CallService service = bind();
        int canHold = Call.Details.CAPABILITY_HOLD | Call.Details.CAPABILITY_SUPPORT_HOLD;
        long now = System.currentTimeMillis();
        telecom.addCall(call("1", Call.STATE_ACTIVE, "+420601111111", canHold, now));
        idle();
        ActivityController<CallActivity> controller = open(shadowOf(app).getNextStartedActivity());
        CallActivity screen = controller.get();
        idle();
        View add = screen.buttonPanel.findViewById(R.string.addcall);
        // Add call starts disabled because the service does not yet report it can add a call,
        // while hold is enabled by the call's capabilities.
        assertFalse(add.isEnabled());
        assertTrue(screen.buttonPanel.findViewById(R.string.holdcall).isEnabled());
        shadowOf(service).setCanAddCall(true);
        // setCanAddCall alone changes nothing on screen; the audio state change that follows makes
        // the screen read it again and enable the button.
        telecom.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
        idle();
        assertTrue(add.isEnabled());
        // Each button's label is a text view inside a container whose id is the button's string id
        // plus 10000.
        assertEquals("Add call", text(screen, R.string.addcall + 10000, R.id.text));

        // a second call is dialed while the first is on hold
        telecom.updateCall(call("1", Call.STATE_HOLDING, "+420601111111", canHold, now));
        // Call 2 is dialing and can be conferenced with call 1.
        telecom.addCall(new ParcelableCall.ParcelableCallBuilder().setId("2").setState(Call.STATE_DIALING)
                .setHandle(Uri.parse("tel:+420777000999")).setCannedSmsResponses(Collections.emptyList())
                .setChildCallIds(Collections.emptyList()).setConferenceableCallIds(Arrays.asList("1")).createParcelableCall());
        idle();
        // The service starts the call screen again for the new call, and that intent is handed to
        // the screen already open.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
        // With a dialing second call, the add button turns into Merge.
        assertEquals("Merge", text(screen, R.string.addcall + 10000, R.id.text));
        // the first call is listed beside it
        assertEquals(app.getString(R.string.call_state_holding), text(screen, 10000, R.id.state));
        click(screen.buttonPanel, R.string.addcall);
        // Pressing Merge asks telecom to conference call 2 with call 1.
        assertTrue(commands.toString(), commands.contains("conference [2, 1]"));
    }
}
