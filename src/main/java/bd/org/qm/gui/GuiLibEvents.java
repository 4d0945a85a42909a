package bd.org.qm.gui;

/**
 * Events the player posts on EventBus for its screens.
 */
public class GuiLibEvents {

    /**
     * A player event by name; the progress loop also fills the times and progress in
     * milliseconds.
     */
    public static class PlayEvent {
        public String event;
        public String startTime;
        public String endTime;
        private int currentProgress;
        private int maxProgress;

        public PlayEvent(String event) {
            this.event = event;
        }

        public PlayEvent(String event, String startTime, String endTime) {
            this.event = event;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public int getCurrentProgress() {
            return currentProgress;
        }

        public void setCurrentProgress(int currentProgress) {
            this.currentProgress = currentProgress;
        }

        public int getMaxProgress() {
            return maxProgress;
        }

        public void setMaxProgress(int maxProgress) {
            this.maxProgress = maxProgress;
        }
    }
}
