/*
 * Runs the app under Robolectric against one MusicServer shared by every subclass, and records the
 * view messages the Presenter delivers. startServer publishes the server's base URL before the
 * first test. subscribeRecorder clears the app's singletons and hooks the recorder in before each
 * test. unsubscribeRecorder unhooks it afterwards and waits for the model's handlers to empty.
 * Tests read the recording through awaitView, which pumps the main looper while it waits.
 */
package ru.valvonex.music;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hippoapp.asyncmvp.core.Presenter;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.valvonex.framework.model.BaseRequester;
import ru.valvonex.framework.model.UserController;
import ru.valvonex.framework.view.GrandActivity;
import ru.valvonex.music.model.Database;
import ru.valvonex.stubs.server.MusicServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app (IviApplication under Robolectric) against the server replacement on loopback and
 * records the view messages the model sends.
 */
public abstract class ServerTestCase {

    /**
     * Static, so it outlives each test class; it is created once and then reused by every later
     * subclass.
     */
    protected static MusicServer server;

    /**
     * Filled by the recorder and emptied by awaitView's matches or by tests calling clear().
     * Copy-on-write iteration runs over a snapshot, so awaitView can remove a match in the middle
     * of its loop.
     */
    protected final List<Message> viewMessages = new CopyOnWriteArrayList<Message>();

    private final Handler.Callback recorder = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            viewMessages.add(msg);
            // Reports the message as not handled by the recorder, so recording does not take it
            // over.
            return false;
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // Each subclass runs this @BeforeClass, so the null check starts the server only once per
        // JVM; port 0 lets the system choose a free port.
        if (server == null) {
            server = MusicServer.start(0);
            System.setProperty(BaseRequester.SERVER_PROPERTY, server.baseUrl());
        }
    }

    @Before
    public void subscribeRecorder() throws Exception {
        // The app's singletons outlive one test's application; start each test from a clean state.
        Field database = Database.class.getDeclaredField("sInstance");
        database.setAccessible(true);
        // A null receiver addresses the static field, so the next Database.getInstance() call
        // builds a fresh database for this test's application.
        database.set(null, null);
        UserController.getInstance().setCurrentUser(null);
        Presenter.getInst().subscribe(recorder);
    }

    @After
    public void unsubscribeRecorder() throws Exception {
        Presenter.getInst().unsubscribe(recorder);
        // Loaders still queued on the model's threads would finish in the next test.
        for (int round = 0; round < 2; round++) {
            drain(Presenter.getInst(), "modelHandler");
            Field layers = Presenter.class.getDeclaredField("layers");
            layers.setAccessible(true);
            for (Object layer : (List<?>) layers.get(Presenter.getInst())) {
                for (Field field : layer.getClass().getDeclaredFields()) {
                    // getDeclaredFields covers only the layer's own class, and only fields typed
                    // exactly Handler are drained.
                    if (field.getType() == Handler.class) {
                        drain(layer, field.getName());
                    }
                }
            }
        }
    }

    private static void drain(Object owner, String handlerField) throws Exception {
        Field field = owner.getClass().getDeclaredField(handlerField);
        field.setAccessible(true);
        Handler handler = (Handler) field.get(owner);
        final CountDownLatch done = new CountDownLatch(1);
        // The marker runs after everything queued before it, so its countdown means that earlier
        // work is done. A null handler or a refused post skips the wait, and after 20 s the method
        // returns either way.
        if (handler != null && handler.post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        })) {
            done.await(20, TimeUnit.SECONDS);
        }
    }

    /**
     * Runs the main looper until the model sends view message what, and returns it.
     */
    protected Message awaitView(int what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // Each round idles the main looper so queued messages are delivered, then takes the first
        // recorded message with that what. For example, with [2101, 2111] recorded,
        // awaitView(2111) returns the second and leaves 2101 for a later call.
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message message : viewMessages) {
                if (message.what == what) {
                    viewMessages.remove(message);
                    return message;
                }
            }
            Thread.sleep(20);
        }
        // fail throws, so the return below it is never reached.
        fail("no view message " + what + "; got " + viewMessages);
        return null;
    }

    /**
     * The id of the screen on top of the activity's screen stack.
     */
    @SuppressWarnings("unchecked")
    protected static int currentScreen(GrandActivity activity) throws Exception {
        Field stack = GrandActivity.class.getDeclaredField("stack");
        stack.setAccessible(true);
        // Stack.peek throws EmptyStackException if no screen is on the stack.
        return ((Stack<GrandActivity.StackElement>) stack.get(activity)).peek().name;
    }
}
