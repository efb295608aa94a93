package stubs;

import android.os.FileObserver;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the kernel's inotify behind android.os.FileObserver (Robolectric's own shadow
 * reports only CREATE, MODIFY and DELETE). A started observer is registered for its folders;
 * raise() plays one inotify event on a file: every started observer that watches the file's
 * folder and whose mask holds the event gets onEvent(event, file name) on one observer thread,
 * as the platform's FileObserver thread delivers them.
 */
@Implements(FileObserver.class)
public class KernelFileEvents {
    private static final Set<KernelFileEvents> started = ConcurrentHashMap.newKeySet();
    private static final ExecutorService observerThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FileObserver");
        thread.setDaemon(true);
        return thread;
    });

    @RealObject private FileObserver realObserver;
    private List<File> folders;
    private int mask;

    @Implementation
    protected void __constructor__(String path, int mask) {
        __constructor__(Arrays.asList(new File(path)), mask);
    }

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        this.folders = files;
        this.mask = mask;
    }

    @Implementation
    protected void startWatching() {
        started.add(this);
    }

    @Implementation
    protected void stopWatching() {
        started.remove(this);
    }

    /** The observers that are watching now, in every folder. */
    public static int startedObservers() {
        return started.size();
    }

    /** One inotify event (a FileObserver constant) on file, delivered on the observer thread. */
    public static Future<?> raise(File file, int event) {
        final File folder = file.getAbsoluteFile().getParentFile();
        return observerThread.submit(() -> {
            for (KernelFileEvents observer : started) {
                if (observer.folders.contains(folder) && (observer.mask & event) != 0) {
                    observer.realObserver.onEvent(event & FileObserver.ALL_EVENTS, file.getName());
                }
            }
        });
    }

    @Resetter
    public static void reset() {
        started.clear();
    }
}
