/*
 * Keeps three-dimensional offsets for face features and a switch for 3D features, persisted in a
 * properties file in the loader's config directory. The five built-in features sit in the
 * immutable Layout record, and any other valid id sits in the immutable additionalOffsets map.
 * Changes replace these values rather than mutating them. Every non-private method is synchronized
 * on the class, and each one loads the file before it touches state. The first load reads the file
 * once; each change then rewrites the whole file through save(). Every offset that enters state
 * passes through FeatureOffset.sanitized, which turns non-finite values into 0 and clamps to [-64,
 * 64].
 */
package com.galribex.client;

import com.galribex.FaceTrackMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
final class FaceFeatureConfig {
    /**
     * Clamp range applied by FeatureOffset.sanitize to every stored offset component.
     */
    static final float MIN_OFFSET = -64f;
    static final float MAX_OFFSET = 64f;

    private static final String CONFIG_FILE_NAME = "galribex-face-features.properties";
    private static final String THREE_DIMENSIONAL_ENABLED_KEY = "faceFeatures.3d.enabled";
    private static final boolean DEFAULT_THREE_DIMENSIONAL_ENABLED = true;
    private static final FeatureOffset DEFAULT_OFFSET = new FeatureOffset(0f, 0f, 0f);
    private static final Layout DEFAULT_LAYOUT = new Layout(
        DEFAULT_OFFSET,
        DEFAULT_OFFSET,
        DEFAULT_OFFSET,
        DEFAULT_OFFSET,
        DEFAULT_OFFSET
    );

    /**
     * Shared state, read and written only inside synchronized methods or private helpers they
     * call.
     */
    private static Layout layout = DEFAULT_LAYOUT;
    private static Map<String, FeatureOffset> additionalOffsets = Map.of();
    private static boolean threeDimensionalEnabled = DEFAULT_THREE_DIMENSIONAL_ENABLED;
    private static boolean loaded;

    private FaceFeatureConfig() {
    }

    static synchronized void load() {
        if (loaded) {
            return;
        }

        // Marked before reading so that a failed read is not retried on every later call; state
        // then keeps the values it already held, which are the defaults on first use.
        loaded = true;
        readAndSave();
    }

    static synchronized void reload() {
        // Rereads the file even when it was already loaded; if the read fails, the in-memory
        // values stay unchanged.
        loaded = true;
        readAndSave();
    }

    static synchronized Layout snapshot() {
        load();
        return layout;
    }

    static synchronized boolean threeDimensionalEnabled() {
        load();
        return threeDimensionalEnabled;
    }

    static synchronized void setThreeDimensionalEnabled(boolean enabled) {
        load();
        threeDimensionalEnabled = enabled;
        save();
    }

    static synchronized void setOffset(Feature feature, float offsetX, float offsetY) {
        // Keeps the feature's current z and changes only x and y; a null feature falls through to
        // the four-argument overload, which ignores it.
        FeatureOffset current = feature == null ? DEFAULT_OFFSET : snapshot().offset(feature);
        setOffset(feature, offsetX, offsetY, current.z());
    }

    static synchronized void setOffset(Feature feature, float offsetX, float offsetY, float offsetZ) {
        load();
        if (feature == null) {
            return;
        }

        // Layout.with returns a copy with one slot replaced, so a Layout returned earlier by
        // snapshot() keeps its old values.
        layout = layout.with(feature, new FeatureOffset(offsetX, offsetY, offsetZ).sanitized());
        save();
    }

    static synchronized void setOffset(String featureId, float offsetX, float offsetY) {
        FeatureOffset current = offset(featureId);
        setOffset(featureId, offsetX, offsetY, current.z());
    }

    static synchronized void setOffset(String featureId, float offsetX, float offsetY, float offsetZ) {
        load();
        // Built-in names, either the enum name or the config key in any case with '-' or ' ' allowed,
        // always go to the layout, never to additionalOffsets.
        Optional<Feature> legacyFeature = Feature.fromConfigValue(featureId);
        if (legacyFeature.isPresent()) {
            setOffset(legacyFeature.get(), offsetX, offsetY, offsetZ);
            return;
        }

        // An id that still has characters outside a-z, 0-9 and '_' after normalizing, such as
        // "cheek.left", yields "" and is dropped without saving; " Left-Cheek " becomes
        // "left_cheek".
        String normalized = normalizeFeatureId(featureId);
        if (normalized.isEmpty()) {
            return;
        }

        // Copies the map, edits the copy and publishes it again as an immutable map.
        Map<String, FeatureOffset> updated = new LinkedHashMap<>(additionalOffsets);
        updated.put(normalized, new FeatureOffset(offsetX, offsetY, offsetZ).sanitized());
        additionalOffsets = Map.copyOf(updated);
        save();
    }

    static synchronized void reset(Feature feature) {
        if (feature == null) {
            return;
        }

        setOffset(feature, DEFAULT_OFFSET.x(), DEFAULT_OFFSET.y(), DEFAULT_OFFSET.z());
    }

    static synchronized void reset(String featureId) {
        Optional<Feature> legacyFeature = Feature.fromConfigValue(featureId);
        if (legacyFeature.isPresent()) {
            reset(legacyFeature.get());
            return;
        }

        load();
        // An invalid id normalizes to "", so the removal does nothing, but the file is still
        // rewritten.
        String normalized = normalizeFeatureId(featureId);
        Map<String, FeatureOffset> updated = new LinkedHashMap<>(additionalOffsets);
        updated.remove(normalized);
        additionalOffsets = Map.copyOf(updated);
        save();
    }

    static synchronized void resetAll() {
        load();
        layout = DEFAULT_LAYOUT;
        additionalOffsets = Map.of();
        threeDimensionalEnabled = DEFAULT_THREE_DIMENSIONAL_ENABLED;
        save();
    }

    /**
     * Built-in names resolve through the layout; any other id, including an invalid one, returns
     * its stored extra offset or the zero default.
     */
    static synchronized FeatureOffset offset(String featureId) {
        load();
        Optional<Feature> legacyFeature = Feature.fromConfigValue(featureId);
        return legacyFeature.map(layout::offset)
            .orElseGet(() -> additionalOffsets.getOrDefault(normalizeFeatureId(featureId), DEFAULT_OFFSET));
    }

    static synchronized Map<String, FeatureOffset> offsets() {
        load();
        // Extras cannot use these five snake_case keys, because names such as "left_eye" resolve
        // to built-ins and never reach additionalOffsets. Map.copyOf gives an unspecified
        // iteration order, so the insertion order here is not kept.
        Map<String, FeatureOffset> offsets = new LinkedHashMap<>(additionalOffsets);
        offsets.put("mouth", layout.mouth());
        offsets.put("left_eye", layout.leftEye());
        offsets.put("right_eye", layout.rightEye());
        offsets.put("left_eyebrow", layout.leftEyebrow());
        offsets.put("right_eyebrow", layout.rightEyebrow());
        return Map.copyOf(offsets);
    }

    static synchronized String status() {
        load();
        StringBuilder status = new StringBuilder("3D facial features: ")
            .append(threeDimensionalEnabled ? "enabled" : "disabled")
            .append(". Face feature offsets x,y,z (logical face units; +z outward):");
        // Offsets print with three decimals in root locale, for example "
        // mouth=0.000,0.000,1.500", with built-ins listed before extras.
        for (Feature feature : Feature.values()) {
            FeatureOffset offset = layout.offset(feature);
            status.append(' ').append(feature.configKey())
                .append('=').append(format(offset.x()))
                .append(',').append(format(offset.y()))
                .append(',').append(format(offset.z()));
        }

        for (Map.Entry<String, FeatureOffset> entry : additionalOffsets.entrySet()) {
            status.append(' ').append(entry.getKey())
                .append('=').append(format(entry.getValue().x()))
                .append(',').append(format(entry.getValue().y()))
                .append(',').append(format(entry.getValue().z()));
        }
        return status.toString();
    }

    private static void readAndSave() {
        Path file = configFile();
        // With no file, defaults are applied and a fresh file is written at once.
        if (!Files.isRegularFile(file)) {
            layout = DEFAULT_LAYOUT;
            additionalOffsets = Map.of();
            threeDimensionalEnabled = DEFAULT_THREE_DIMENSIONAL_ENABLED;
            save();
            return;
        }

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        } catch (IOException exception) {
            FaceTrackMod.LOGGER.warn(
                "Could not load face feature config '{}'. Existing settings will be used.",
                file,
                exception
            );
            // A read failure leaves state as it was and skips save, so the unreadable file is not
            // overwritten.
            return;
        }

        threeDimensionalEnabled = booleanValue(properties, THREE_DIMENSIONAL_ENABLED_KEY, DEFAULT_THREE_DIMENSIONAL_ENABLED);
        layout = new Layout(
            offset(properties, Feature.MOUTH),
            offset(properties, Feature.LEFT_EYE),
            offset(properties, Feature.RIGHT_EYE),
            offset(properties, Feature.LEFT_EYEBROW),
            offset(properties, Feature.RIGHT_EYEBROW)
        );

        Map<String, FeatureOffset> extras = new LinkedHashMap<>();
        // Extras are found only through their offsetX key, so an extra with only offsetY or
        // offsetZ lines is not loaded. The length check rejects "faceFeatures.offsetX", which
        // matches both affixes but is 20 characters against a minimum of 21.
        for (String propertyName : properties.stringPropertyNames()) {
            if (!propertyName.startsWith("faceFeatures.") || !propertyName.endsWith(".offsetX")
                || propertyName.length() < "faceFeatures.".length() + ".offsetX".length()) {
                continue;
            }

            String featureId = propertyName.substring(
                "faceFeatures.".length(),
                propertyName.length() - ".offsetX".length()
            );
            // Built-in names were already read into the layout above.
            if (Feature.fromConfigValue(featureId).isPresent()) {
                continue;
            }

            String normalized = normalizeFeatureId(featureId);
            if (normalized.isEmpty()) {
                continue;
            }

            // Values are read under the id as written in the file but stored under the normalized
            // id. If two spellings normalize alike, the one that wins depends on the unspecified
            // order of stringPropertyNames.
            String prefix = "faceFeatures." + featureId;
            extras.put(normalized, new FeatureOffset(
                floatValue(properties, prefix + ".offsetX", 0f),
                floatValue(properties, prefix + ".offsetY", 0f),
                floatValue(properties, prefix + ".offsetZ", 0f)
            ).sanitized());
        }
        additionalOffsets = Map.copyOf(extras);

        // Rewrites the file in canonical form: unknown keys disappear, extras are renamed to their
        // normalized ids, and invalid or out-of-range values are replaced by the values actually
        // in use.
        save();
    }

    private static FeatureOffset offset(Properties properties, Feature feature) {
        // Every built-in fallback is the zero offset from DEFAULT_LAYOUT.
        FeatureOffset fallback = DEFAULT_LAYOUT.offset(feature);
        String prefix = "faceFeatures." + feature.configKey();
        return new FeatureOffset(
            floatValue(properties, prefix + ".offsetX", fallback.x()),
            floatValue(properties, prefix + ".offsetY", fallback.y()),
            floatValue(properties, prefix + ".offsetZ", fallback.z())
        ).sanitized();
    }

    private static void save() {
        Path file = configFile();
        try {
            // Failures are logged and not thrown, so in-memory changes remain in effect even when
            // the file cannot be written.
            Files.createDirectories(file.getParent());
        } catch (IOException exception) {
            FaceTrackMod.LOGGER.warn("Could not create face feature config folder '{}'.", file.getParent(), exception);
            return;
        }

        // A new Properties object is built from state, so the file holds only the switch, the five
        // built-ins and the current extras.
        Properties properties = new Properties();
        properties.setProperty(THREE_DIMENSIONAL_ENABLED_KEY, Boolean.toString(threeDimensionalEnabled));
        for (Feature feature : Feature.values()) {
            FeatureOffset offset = layout.offset(feature);
            String prefix = "faceFeatures." + feature.configKey();
            properties.setProperty(prefix + ".offsetX", Float.toString(offset.x()));
            properties.setProperty(prefix + ".offsetY", Float.toString(offset.y()));
            properties.setProperty(prefix + ".offsetZ", Float.toString(offset.z()));
        }
        for (Map.Entry<String, FeatureOffset> entry : additionalOffsets.entrySet()) {
            String prefix = "faceFeatures." + entry.getKey();
            properties.setProperty(prefix + ".offsetX", Float.toString(entry.getValue().x()));
            properties.setProperty(prefix + ".offsetY", Float.toString(entry.getValue().y()));
            properties.setProperty(prefix + ".offsetZ", Float.toString(entry.getValue().z()));
        }

        try (Writer writer = Files.newBufferedWriter(file)) {
            // Properties.store writes a comment header with a timestamp, followed by escaped
            // key=value lines.
            properties.store(writer, "GalriBex face feature offsets in floating-point logical face units");
        } catch (IOException exception) {
            FaceTrackMod.LOGGER.warn("Could not save face feature config '{}'.", file, exception);
        }
    }

    private static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE_NAME);
    }

    private static float floatValue(Properties properties, String key, float fallback) {
        String value = properties.getProperty(key);
        // Missing or blank values use the fallback. "1e2" parses to 100 and is later clamped to
        // 64, while "NaN" parses and is later sanitized to 0.
        if (value == null || value.isBlank()) {
            return fallback;
        }

        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException exception) {
            FaceTrackMod.LOGGER.warn(
                "Invalid floating-point face feature offset '{}={}'. Using {}.",
                key,
                value,
                fallback
            );
            return fallback;
        }
    }

    private static boolean booleanValue(Properties properties, String key, boolean fallback) {
        String value = properties.getProperty(key);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        // Accepts true, yes, on and 1 or false, no, off and 0, in any case; anything else is
        // logged and replaced by the fallback.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on", "1" -> true;
            case "false", "no", "off", "0" -> false;
            default -> {
                FaceTrackMod.LOGGER.warn(
                    "Invalid boolean face feature setting '{}={}'. Using {}.",
                    key,
                    value,
                    fallback
                );
                yield fallback;
            }
        };
    }

    private static String format(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Returns "" for null or invalid input, and callers treat "" as having no usable id.
     */
    private static String normalizeFeatureId(String value) {
        if (value == null) {
            return "";
        }

        String normalized = value.trim()
            .toLowerCase(Locale.ROOT)
            .replace('-', '_')
            .replace(' ', '_');
        return normalized.matches("[a-z0-9_]+") ? normalized : "";
    }

    @Environment(EnvType.CLIENT)
    enum Feature {
        MOUTH("mouth"),
        LEFT_EYE("leftEye"),
        RIGHT_EYE("rightEye"),
        LEFT_EYEBROW("leftEyebrow"),
        RIGHT_EYEBROW("rightEyebrow");

        private final String configKey;

        Feature(String configKey) {
            this.configKey = configKey;
        }

        String configKey() {
            return configKey;
        }

        static Optional<Feature> fromConfigValue(String value) {
            if (value == null || value.isBlank()) {
                return Optional.empty();
            }

            // Matches either the lowercase enum name or the lowercase config key, so "Left-Eye"
            // becomes "left_eye" and matches LEFT_EYE by name, while "leftEye" becomes "lefteye"
            // and matches by key.
            String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
            for (Feature feature : values()) {
                String enumName = feature.name().toLowerCase(Locale.ROOT);
                if (enumName.equals(normalized) || feature.configKey.toLowerCase(Locale.ROOT).equals(normalized)) {
                    return Optional.of(feature);
                }
            }
            return Optional.empty();
        }
    }

    @Environment(EnvType.CLIENT)
    record Layout(
        FeatureOffset mouth,
        FeatureOffset leftEye,
        FeatureOffset rightEye,
        FeatureOffset leftEyebrow,
        FeatureOffset rightEyebrow
    ) {
        /**
         * The switch covers all five constants, so no default branch is needed; a null feature
         * makes the switch throw NullPointerException, which is why callers check for null first.
         */
        FeatureOffset offset(Feature feature) {
            return switch (feature) {
                case MOUTH -> mouth;
                case LEFT_EYE -> leftEye;
                case RIGHT_EYE -> rightEye;
                case LEFT_EYEBROW -> leftEyebrow;
                case RIGHT_EYEBROW -> rightEyebrow;
            };
        }

        private Layout with(Feature feature, FeatureOffset offset) {
            return switch (feature) {
                case MOUTH -> new Layout(offset, leftEye, rightEye, leftEyebrow, rightEyebrow);
                case LEFT_EYE -> new Layout(mouth, offset, rightEye, leftEyebrow, rightEyebrow);
                case RIGHT_EYE -> new Layout(mouth, leftEye, offset, leftEyebrow, rightEyebrow);
                case LEFT_EYEBROW -> new Layout(mouth, leftEye, rightEye, offset, rightEyebrow);
                case RIGHT_EYEBROW -> new Layout(mouth, leftEye, rightEye, leftEyebrow, offset);
            };
        }
    }

    @Environment(EnvType.CLIENT)
    record FeatureOffset(float x, float y, float z) {
        private FeatureOffset sanitized() {
            return new FeatureOffset(sanitize(x), sanitize(y), sanitize(z));
        }

        /**
         * Examples: 100 becomes 64, -70.5 becomes -64, and NaN or either infinity becomes 0.
         */
        private static float sanitize(float value) {
            if (!Float.isFinite(value)) {
                return 0f;
            }

            return Math.max(MIN_OFFSET, Math.min(MAX_OFFSET, value));
        }
    }
}
