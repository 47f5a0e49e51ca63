package unnamed;

/** Whether a client is active. A client is active from its start until it stops. */
public class ClientController {
    private volatile boolean active = true;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
