// Stand-in for Google Play services' com.google.android.gms.gcm.PeriodicTask, for this build:
// a task repeated every period seconds, run within the last flex seconds of each period.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {

    private final long period;
    private final long flex;

    private PeriodicTask(Builder builder) {
        super(builder.service.getName(), builder.tag);
        this.period = builder.period;
        this.flex = builder.flex;
    }

    /** Seconds between two runs. */
    public long getPeriod() {
        return period;
    }

    @Override
    public String toString() {
        return "PeriodicTask{service=" + getServiceName() + ", tag=" + getTag()
                + ", period=" + period + "s, flex=" + flex + "s}";
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private long period = -1;
        private long flex = -1;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long periodInSeconds) {
            this.period = periodInSeconds;
            return this;
        }

        public Builder setFlex(long flexInSeconds) {
            this.flex = flexInSeconds;
            return this;
        }

        /** A flex left unset is 10% of the period. */
        public PeriodicTask build() {
            if (service == null || tag == null || period < 0) {
                throw new IllegalArgumentException("service, tag and period must be set");
            }
            if (flex < 0) {
                flex = period / 10;
            }
            return new PeriodicTask(this);
        }
    }
}
