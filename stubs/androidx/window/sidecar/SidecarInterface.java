package androidx.window.sidecar;

// Stand-in for androidx.window.sidecar.SidecarInterface, the device's OEM sidecar (outside code,
// not served). Nothing in the project calls its members.

public interface SidecarInterface {
}
