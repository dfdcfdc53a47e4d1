package net.selvelio.oracle;

final class ControllerDevice {
  enum Availability {
    READY("Ready"),
    OFFLINE("Offline \u00b7 Open Oracle on this device"),
    PAUSED("Requests paused \u00b7 Allow them on this device"),
    BUSY("In a session"),
    LINK_EXPIRED("Verification needed on this device"),
    SHARE_EXPIRED("Shared access expired"),
    REVOKED("Unlinked"),
    UPDATE_NEEDED("Open the updated Oracle app on this device");
    final String label;
    Availability(String label) { this.label = label; }
  }

  final String fingerprint;
  final String name;
  final String nickname;
  final String platform;
  final boolean shared;
  final boolean allowControl;
  final boolean browserHosting;
  final boolean acceptingRequests;
  final long lastSeen;
  final long busyUntil;
  final long linkExpiresAt;
  final long invitationExpiresAt;
  final long revokedAt;

  ControllerDevice(String fingerprint, String name, String nickname, String platform, boolean shared,
      boolean allowControl, boolean browserHosting, boolean acceptingRequests, long lastSeen,
      long busyUntil, long linkExpiresAt, long invitationExpiresAt, long revokedAt) {
    this.fingerprint = fingerprint;
    this.name = name;
    this.nickname = nickname;
    this.platform = platform;
    this.shared = shared;
    this.allowControl = allowControl;
    this.browserHosting = browserHosting;
    this.acceptingRequests = acceptingRequests;
    this.lastSeen = lastSeen;
    this.busyUntil = busyUntil;
    this.linkExpiresAt = linkExpiresAt;
    this.invitationExpiresAt = invitationExpiresAt;
    this.revokedAt = revokedAt;
  }

  Availability availability(long now) {
    if (revokedAt != 0) return Availability.REVOKED;
    if (shared && invitationExpiresAt <= now) return Availability.SHARE_EXPIRED;
    if (linkExpiresAt <= now) return Availability.LINK_EXPIRED;
    if (lastSeen <= 0 || lastSeen < now - 45_000) return Availability.OFFLINE;
    if (busyUntil > now) return Availability.BUSY;
    if (!acceptingRequests) return Availability.PAUSED;
    if (!browserHosting) return Availability.UPDATE_NEEDED;
    return Availability.READY;
  }

  String label() {
    return nickname == null ? name : nickname;
  }

  boolean sameCard(ControllerDevice other) {
    return fingerprint.equals(other.fingerprint) && name.equals(other.name)
        && label().equals(other.label()) && description().equals(other.description());
  }

  String description() {
    String platformName = "android".equals(platform) ? "Android" : "Windows";
    return shared
        ? platformName + " \u00b7 Shared with you \u00b7 "
            + (allowControl ? "Viewing and control" : "Viewing only")
        : platformName;
  }
}
