package ru.cn.api.billing;

/** The private office's answer to the device's request for PIN-code authorisation. */
public class PinAuthorisationStatus {

    public enum Status {
        ACCEPTED,
        REJECTED,
        NOT_REQUESTED
    }

    public Status status;
}
