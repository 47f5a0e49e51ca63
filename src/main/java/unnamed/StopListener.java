/*
 * A stop callback that marks its controller inactive by calling setActive(false).
 */
package unnamed;

public final class StopListener implements StopCallback {
    public final ClientController controller;

    public StopListener(ClientController controller) {
        this.controller = controller;
    }

    @Override
    public final void onStop() {
        this.controller.setActive(false);
    }
}
