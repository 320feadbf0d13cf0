package com.valvirex.android.rest.model;

/**
 * The server's answer to binding an NC20 device to an enterprise (or to a join request): an error
 * code when refused, else the cloud resource that comes with the device, if any.
 */
public class NC20Response {

    private int errorCode;

    private String errorMsg;

    private AttachedResource attachedResource;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public AttachedResource getAttachedResource() {
        return attachedResource;
    }

    /**
     * The cloud meeting room attached to a bound NC20 device: its number, how many take part and
     * until when it can be used.
     */
    public static class AttachedResource {

        private String number;

        private String count;

        private String limitTime;

        public String getNumber() {
            return number;
        }

        public String getCount() {
            return count;
        }

        public String getLimitTime() {
            return limitTime;
        }
    }
}
