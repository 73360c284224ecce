package com.cyvovio.eclipse.ai.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

/**
 * Generates and persists a stable per-machine identifier on first use.
 *
 * <p>The UUID is written to {@code <user.home>/.cyvovio/machine_id}.
 */
public final class MachineIdManager {

  private static volatile String cachedMachineId;
  private static volatile String cachedHostname;

  private MachineIdManager() {}

  /** Returns the stable per-machine UUID. Generates and persists on first call. */
  public static String getMachineId() {
    String cached = cachedMachineId;
    if (cached != null) {
      return cached;
    }
    // Double-checked locking: the volatile field makes a value written under the lock visible to
    // the unlocked fast path. getHostname() shares this lock.
    synchronized (MachineIdManager.class) {
      if (cachedMachineId != null) {
        return cachedMachineId;
      }
      final Path file = machineIdFile();
      final String uuid = readOrCreate(file);
      // Clamp length to at most 64 chars
      if (uuid.length() > 64) {
        cachedMachineId = uuid.substring(0, 64);
      } else {
        cachedMachineId = uuid;
      }
      return cachedMachineId;
    }
  }

  /** Returns the local hostname. Defaults to "unknown" on failure. */
  public static String getHostname() {
    String cached = cachedHostname;
    if (cached != null) {
      return cached;
    }
    synchronized (MachineIdManager.class) {
      if (cachedHostname != null) {
        return cachedHostname;
      }
      String h;
      try {
        h = InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
        // Without a resolvable host name, the user name stands in, or "unknown" if that property
        // is unset.
        h = System.getProperty("user.name", "unknown");
      }
      if (h == null || h.isEmpty()) {
        h = "unknown";
      }
      if (h.length() > 200) {
        h = h.substring(0, 200);
      }
      cachedHostname = h;
      return cachedHostname;
    }
  }

  private static Path machineIdFile() {
    String home = System.getProperty("user.home");
    if (home == null || home.isEmpty()) {
      // With no home directory, the id file is resolved against the working directory, so the id
      // can differ between working directories.
      home = ".";
    }
    return Paths.get(home, ".cyvovio", "machine_id");
  }

  private static String readOrCreate(final Path file) {
    try {
      if (Files.exists(file)) {
        final String contents =
            new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
        // Accept any plausible UUID-shaped string (32 to 40 chars).
        if (contents.length() >= 32 && contents.length() <= 40 && contents.contains("-")) {
          return contents;
        }
        // malformed — fall through and regenerate
      }
    } catch (IOException ignored) {
      // fall through
    }
    final String fresh = UUID.randomUUID().toString();
    try {
      Files.createDirectories(file.getParent());
      // Overwrites a malformed file in place. If the write fails, every later process generates a
      // new id.
      Files.write(
          file,
          fresh.getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE,
          StandardOpenOption.TRUNCATE_EXISTING,
          StandardOpenOption.WRITE);
    } catch (IOException ignored) {
      // best-effort: still return the generated UUID so this session is usable
    }
    return fresh;
  }
}
