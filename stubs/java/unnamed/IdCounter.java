package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the Flutter embedding's motion event id counter. */
public final class IdCounter {
    public static final AtomicLong counter = new AtomicLong();
}
