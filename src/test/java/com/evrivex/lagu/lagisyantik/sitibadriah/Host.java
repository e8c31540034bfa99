/*
 * Keeps one instance per service class name, so every start and bind reaches the same object and
 * its state carries over between calls. run drains recorded starts one at a time. idle uses
 * stopSelf ids to confirm each IntentService has finished its last start. await loops run until
 * the caller's condition holds or five seconds pass.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part under Robolectric, which creates no services of its own: it creates the
 * services the app binds, hands every start intent the app records to its service (passed through
 * a Parcel, as between processes), and runs the main looper. Work on other threads (IntentService
 * workers, AsyncTasks) is waited for with await.
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * Keyed by class name, as read from an intent's component.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** The last start handed to each IntentService, which it names to stopSelf when handled. */
    private final Map<Service, Integer> lastStarts = new HashMap<>();
    /**
     * Rises across all services, so the stop ids that services report can be compared one to one
     * with lastStarts.
     */
    private int startId;

    Host()
    {
        // Both are created up front so the binder registrations below can use them.
        audioService = (AudioService) service(AudioService.class.getName());
        cacheService = (AudioCacheService) service(AudioCacheService.class.getName());
        // Robolectric hands one binder to every bind but those registered by intent: the screens
        // bind the cache with its START intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
    }

    private Service service(String name)
    {
        Service service = services.get(name);
        if (service == null)
        {
            try
            {
                // Loaded by name from the intent. asSubclass throws at once if the component is
                // not a Service.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e)
            {
                // A missing class is a harness setup error, so it becomes an unchecked exception.
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return (service);
    }

    /**
     * Delivers the recorded start intents and runs the main looper until neither has work left.
     */
    void run()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles after each delivery so that any services that start starts are recorded before the
        // next poll.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
        {
            final Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            intent.setExtrasClassLoader(getClass().getClassLoader());

            // An IntentService handles it on its own worker thread.
            final Service service = service(intent.getComponent().getClassName());
            // The same id that an IntentService later passes to stopSelf when it is done.
            service.onStartCommand(intent, 0, ++startId);
            // Only IntentServices are tracked, since idle judges completion through their stopSelf
            // ids.
            if (service instanceof IntentService)
                lastStarts.put(service, startId);
        }
    }

    /**
     * Whether the app is idle: no start waits for its service, every IntentService has handled
     * its last start, and the main looper has run what they sent.
     */
    boolean idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Peek, not get: checking must not consume a start that run still has to deliver.
        if (shadowOf(app).peekNextStartedService() != null)
            return (false);
        for (Map.Entry<Service, Integer> last : lastStarts.entrySet())
            if (shadowOf(last.getKey()).getStopSelfId() != last.getValue())
                return (false);
        return (true);
    }

    /**
     * Runs the host until the condition holds, for work that finishes on other threads. Returns
     * false when it did not hold within five seconds.
     */
    boolean await(BooleanSupplier condition)
    {
        final long end = System.currentTimeMillis() + 5000;
        // Runs once before the first check, so a condition already met after delivering pending
        // starts passes without sleeping.
        for (run(); !condition.getAsBoolean(); run())
        {
            if (System.currentTimeMillis() > end)
                return (false);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag and gives up, reporting the condition as not met.
                Thread.currentThread().interrupt();
                return (false);
            }
        }
        return (true);
    }
}
