/*
 * Keeps the latest fusion metadata snapshot, filled first from a local cache file and then from
 * remote sources on one background daemon thread. The constructor reads the cache, copying a file
 * found only at the legacy location to the current path, and then requests a refresh. A refresh
 * tries each source in order, and the first one that downloads and parses is written to the cache
 * and published. Readers take the volatile snapshot, and the update listener runs after each
 * publication on whichever thread published it. A failed refresh replaces the snapshot only while
 * no ready data exists.
 */
package me.fenletro.skyblockcompanion.feature.shards.fusion;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import me.fenletro.skyblockcompanion.client.SkyBlockCompanionClient;

import net.fabricmc.loader.api.FabricLoader;

/** Background loader/cache for SkyShards fusion metadata. */
public final class FusionDataService implements AutoCloseable {
  /**
   * Sources are tried in list order, so later entries serve as fallbacks.
   */
  private static final List<URI> DATA_URIS = List.of(
      URI.create("https://raw.githubusercontent.com/Campionnn/SkyShards/refs/heads/master/public/fusion-properties.json"),
      URI.create("https://skyshards.com/fusion-properties.json"));
  /**
   * refreshIfDue starts a refresh only once this much time has passed since the last attempt,
   * whether it succeeded or not.
   */
  private static final Duration AUTO_REFRESH_INTERVAL = Duration.ofHours(6);
  private static final int MINIMUM_EXPECTED_SHARDS = 50;

  private final Path configDir = FabricLoader.getInstance().getConfigDir();
  private final Path cacheFile = configDir.resolve("skyblockcompanion").resolve("fusion-properties.json");
  private final Path legacyCacheFile = configDir.resolve("soulhuntinghelper").resolve("fusion-properties.json");
  /**
   * One daemon thread runs the downloads one after another and does not keep the JVM alive.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "SkyBlockCompanion-FusionData");
    thread.setDaemon(true);
    return thread;
  });
  private final HttpClient httpClient = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(8))
      .followRedirects(HttpClient.Redirect.NORMAL)
      .build();
  private final Runnable updateListener;

  /**
   * volatile so other threads see snapshots published by the worker without locking.
   */
  private volatile FusionDataSnapshot snapshot = FusionDataSnapshot.loading();
  private volatile Instant lastRefreshAttempt = Instant.EPOCH;
  /**
   * True while a download is queued or running; the compareAndSet in refresh drops calls made
   * during that window.
   */
  private final AtomicBoolean refreshStarted = new AtomicBoolean();

  public FusionDataService(Runnable updateListener) {
    // A null listener becomes a no-op, so notifyUpdated can run it unconditionally.
    this.updateListener = Objects.requireNonNullElse(updateListener, () -> {
    });
    // The cache read runs on the constructing thread, so construction does blocking file I/O; only
    // the network part is asynchronous.
    loadCacheAndRefresh();
  }

  public FusionDataSnapshot snapshot() { return snapshot; }

  public void refreshIfDue() {
    // Example: a last attempt 5h59m ago starts nothing, while 6h or more starts a refresh.
    if (Duration.between(lastRefreshAttempt, Instant.now()).compareTo(AUTO_REFRESH_INTERVAL) >= 0) {
      refresh();
    }
  }

  public void refresh() {
    if (!refreshStarted.compareAndSet(false, true)) {
      return;
    }
    // The time is set before the task runs, so a failed download also delays the next automatic
    // attempt by the full interval.
    lastRefreshAttempt = Instant.now();
    CompletableFuture.runAsync(this::downloadAndStore, executor)
        .whenComplete((ignored, error) -> refreshStarted.set(false));
  }

  private void loadCacheAndRefresh() {
    // The current path wins, and the legacy path is read only when no current file exists.
    Path sourceCacheFile = Files.isRegularFile(cacheFile) ? cacheFile : legacyCacheFile;
    if (Files.isRegularFile(sourceCacheFile)) {
      try {
        String raw = Files.readString(sourceCacheFile, StandardCharsets.UTF_8);
        snapshot = parse(
            JsonParser.parseString(raw),
            true,
            fileTimestamp(sourceCacheFile),
            Instant.now(),
            "Local cache",
            sha256(raw));
        // Copies legacy data to the current path so later starts read it there; the legacy file
        // stays in place.
        if (sourceCacheFile.equals(legacyCacheFile)) {
          writeCache(raw);
        }
        notifyUpdated();
      } catch (IOException | RuntimeException error) {
        SkyBlockCompanionClient.LOGGER.warn("Failed to load cached shard fusion data", error);
      }
    }
    // A network refresh is requested even after a good cache load.
    refresh();
  }

  private void downloadAndStore() {
    Exception lastFailure = null;
    // If the first source answers with a non-2xx status, that failure is logged at debug level and
    // the next source is tried; the warning comes only when every source fails.
    for (URI dataUri : DATA_URIS) {
      try {
        String raw = download(dataUri);
        Instant now = Instant.now();
        FusionDataSnapshot downloaded = parse(
            JsonParser.parseString(raw),
            false,
            now,
            now,
            displaySource(dataUri),
            sha256(raw));
        // The cache is written before publishing, so if the write throws, this source counts as
        // failed and the next one is downloaded even though this payload parsed.
        writeCache(raw);
        snapshot = downloaded;
        notifyUpdated();
        return;
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        handleRefreshFailure(interrupted);
        return;
      } catch (IOException | RuntimeException error) {
        lastFailure = error;
        SkyBlockCompanionClient.LOGGER.debug("Fusion data source {} failed", dataUri, error);
      }
    }
    // lastFailure stays null only when the source list is empty.
    handleRefreshFailure(lastFailure == null
        ? new IOException("No fusion data source was available")
        : lastFailure);
  }

  private String download(URI dataUri) throws IOException, InterruptedException {
    HttpRequest request = HttpRequest.newBuilder(dataUri)
        .timeout(Duration.ofSeconds(15))
        .header("Accept", "application/json")
        .header("User-Agent", "SkyBlockCompanion/1.0")
        .GET()
        .build();
    HttpResponse<String> response = httpClient.send(
        request,
        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    // Non-2xx statuses become an IOException so downloadAndStore moves on to the next source;
    // redirects have already been followed by the client.
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      throw new IOException("Fusion data request returned HTTP " + response.statusCode());
    }
    return response.body();
  }

  private void handleRefreshFailure(Exception error) {
    SkyBlockCompanionClient.LOGGER.warn("Failed to refresh shard fusion data", error);
    // A ready snapshot, from the cache or an earlier download, is kept on failure; only a loading
    // or failed snapshot is replaced.
    if (!snapshot.isReady()) {
      snapshot = FusionDataSnapshot.failed(
          "Could not load fusion recipes. Check your connection or retry after SkyShards is available.");
      notifyUpdated();
    }
  }

  private FusionDataSnapshot parse(
      JsonElement root,
      boolean fromCache,
      Instant loadedAt,
      Instant checkedAt,
      String source,
      String contentHash) {
    if (!root.isJsonObject()) {
      throw new IllegalArgumentException("Fusion data root is not an object");
    }

    List<FusionShardMetadata> shards = new ArrayList<>();
    // Top-level keys become shard ids; non-object values and blank names are skipped instead of
    // failing the whole payload.
    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
      if (!entry.getValue().isJsonObject()) {
        continue;
      }
      JsonObject object = entry.getValue().getAsJsonObject();
      String name = string(object, "name");
      if (name.isBlank()) {
        continue;
      }
      shards.add(new FusionShardMetadata(
          entry.getKey(),
          name,
          FusionRarity.parse(string(object, "rarity")),
          FusionCategory.parse(string(object, "category")),
          strings(object.get("family")),
          string(object, "input1"),
          string(object, "input2"),
          string(object, "id_result"),
          number(object, "rate")));
    }

    // Guard against partial or changed payloads. Preserve old metadata instead of clearing
    // the catalog because of a single malformed source response.
    if (shards.size() < MINIMUM_EXPECTED_SHARDS) {
      throw new IllegalArgumentException("Fusion dataset only contained " + shards.size() + " shards");
    }

    // Order is rarity, then numeric id, then name ignoring case; FusionCatalog.create walks
    // shards() in this order, so it becomes the catalog's index order.
    shards.sort(Comparator
        .comparingInt((FusionShardMetadata shard) -> rarityOrder(shard.rarity()))
        .thenComparingInt(FusionShardMetadata::numericId)
        .thenComparing(FusionShardMetadata::name, String.CASE_INSENSITIVE_ORDER));
    // When two shards normalize to the same name, the later one in sorted order wins in byName
    // while both stay in the list.
    Map<String, FusionShardMetadata> byName = new LinkedHashMap<>();
    for (FusionShardMetadata shard : shards) {
      byName.put(shard.normalizedName(), shard);
    }

    return new FusionDataSnapshot(
        FusionDataSnapshot.Status.READY,
        byName,
        shards,
        loadedAt,
        checkedAt,
        fromCache ? "Using cached SkyShards fusion data." : "Fusion data refreshed from SkyShards.",
        source,
        contentHash,
        fromCache);
  }

  private void writeCache(String raw) throws IOException {
    Files.createDirectories(cacheFile.getParent());
    // Writing to a sibling temporary file and then renaming it keeps a half-written cache from
    // replacing the old one.
    Path temporary = cacheFile.resolveSibling(cacheFile.getFileName() + ".tmp");
    try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
      writer.write(raw);
    }
    try {
      Files.move(
          temporary,
          cacheFile,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException atomicMoveFailed) {
      // Any failure of the atomic move falls back to a plain replacing move.
      Files.move(temporary, cacheFile, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static Instant fileTimestamp(Path path) {
    try {
      return Files.getLastModifiedTime(path).toInstant();
    } catch (IOException ignored) {
      // Epoch when the modification time cannot be read.
      return Instant.EPOCH;
    }
  }

  private static String displaySource(URI uri) {
    // The first source's host gets a fixed display label, any other host is shown as is, and a URI
    // with no host uses the default label.
    String host = Objects.requireNonNullElse(uri.getHost(), "SkyShards");
    return host.equalsIgnoreCase("raw.githubusercontent.com") ? "SkyShards GitHub" : host;
  }

  private static String sha256(String raw) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      return HexFormat.of().formatHex(digest.digest(raw.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException impossible) {
      // An empty hash when SHA-256 is unavailable, which shortHash then returns unchanged.
      return "";
    }
  }

  /**
   * Missing or non-primitive fields read as an empty string and others are trimmed; parse treats
   * empty as absent.
   */
  private static String string(JsonObject object, String key) {
    JsonElement value = object.get(key);
    return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
  }

  /**
   * A missing or non-numeric field reads as 0, which means no rate.
   */
  private static double number(JsonObject object, String key) {
    JsonElement value = object.get(key);
    try {
      return value != null && value.isJsonPrimitive() ? value.getAsDouble() : 0D;
    } catch (NumberFormatException ignored) {
      return 0D;
    }
  }

  /**
   * Anything but an array gives an empty list; blank elements are dropped and the rest are
   * trimmed.
   */
  private static List<String> strings(JsonElement element) {
    if (element instanceof JsonArray array) {
      List<String> values = new ArrayList<>();
      for (JsonElement value : array) {
        if (value.isJsonPrimitive() && !value.getAsString().isBlank()) {
          values.add(value.getAsString().trim());
        }
      }
      return List.copyOf(values);
    }
    return List.of();
  }

  /**
   * UNKNOWN sorts after every known rarity.
   */
  private static int rarityOrder(FusionRarity rarity) {
    return switch (rarity) {
      case COMMON -> 0;
      case UNCOMMON -> 1;
      case RARE -> 2;
      case EPIC -> 3;
      case LEGENDARY -> 4;
      case UNKNOWN -> 5;
    };
  }

  /**
   * Listener exceptions are logged at debug level and swallowed, so they cannot abort the load or
   * refresh path that published.
   */
  private void notifyUpdated() {
    try {
      updateListener.run();
    } catch (RuntimeException error) {
      SkyBlockCompanionClient.LOGGER.debug("Fusion data update listener failed", error);
    }
  }

  @Override
  public void close() {
    // Interrupts a running download, which downloadAndStore handles as the end of that refresh.
    executor.shutdownNow();
  }
}
