/*
 * Turns a face pack JSON manifest into a read-only model of layered face features, then resolves
 * that model into a sorted list of texture layers for rendering. parse normalizes names, drops
 * malformed entries, caps counts and clamps numbers. It throws only for bad input size, a format
 * version other than 1, or features without usable states. defaultPack runs the built-in manifest
 * through the same path. resolve picks a state per feature from defaults, the named preset and
 * face-state overrides, animates multi-frame states by time, and builds each transform from the
 * state patch, signal bindings fed by the snapshot, and per-feature offsets read from
 * FaceFeatureConfig on every call.
 */
package com.galribex.client;

import com.galribex.expression.ExpressionSnapshot;
import com.galribex.expression.FacePackData;
import com.galribex.expression.FaceState;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Immutable, defensively parsed face pack manifest. */
@Environment(EnvType.CLIENT)
final class FacePackDefinition {
    static final String MANIFEST_FILE_NAME = "face-pack.json";
    /**
     * Fallback for textureSize; parse clamps supplied values into 8..256, so 4 becomes 8 and 512
     * becomes 256.
     */
    static final int DEFAULT_TEXTURE_SIZE = 8;
    /**
     * Fallback for logicalSize, the span that offset, pivot and clip limits are measured against;
     * supplied values are clamped into 1..64.
     */
    static final float DEFAULT_LOGICAL_SIZE = 8.0F;
    /**
     * Built-in manifest used by defaultPack: five features with distinct zIndex values, and
     * presets that name only the features they change. For example, happy sets just the mouth and
     * leaves the eyes and eyebrows at their defaults. The eyebrow states sad and low point at the
     * same texture, which textureNames stores once.
     */
    static final String DEFAULT_MANIFEST = """
            {
              "formatVersion": 1,
              "name": "Default FaceTrack face pack",
              "textureSize": 8,
              "logicalSize": 8.0,
              "baseTexture": "base",
              "features": {
                "mouth": {
                  "defaultState": "neutral",
                  "zIndex": 10.0,
                  "states": {
                    "neutral": "parts/mouth/neutral",
                    "happy": "parts/mouth/happy",
                    "sad": "parts/mouth/sad",
                    "surprised": "parts/mouth/surprised",
                    "talking": "parts/mouth/talking",
                    "funny": "parts/mouth/funny"
                  }
                },
                "left_eye": {
                  "defaultState": "open",
                  "zIndex": 20.0,
                  "states": {
                    "open": "parts/left_eye/open",
                    "closed": "parts/left_eye/closed",
                    "focused": "parts/left_eye/focused"
                  }
                },
                "right_eye": {
                  "defaultState": "open",
                  "zIndex": 21.0,
                  "states": {
                    "open": "parts/right_eye/open",
                    "closed": "parts/right_eye/closed",
                    "focused": "parts/right_eye/focused"
                  }
                },
                "left_eyebrow": {
                  "defaultState": "neutral",
                  "zIndex": 30.0,
                  "transform": {
                    "offsetY": 0.5
                  },
                  "states": {
                    "neutral": "parts/left_eyebrow/neutral",
                    "raised": "parts/left_eyebrow/raised",
                    "sad": "parts/left_eyebrow/low",
                    "low": "parts/left_eyebrow/low",
                    "focused": "parts/left_eyebrow/focused"
                  }
                },
                "right_eyebrow": {
                  "defaultState": "neutral",
                  "zIndex": 31.0,
                  "transform": {
                    "offsetY": 0.5
                  },
                  "states": {
                    "neutral": "parts/right_eyebrow/neutral",
                    "raised": "parts/right_eyebrow/raised",
                    "sad": "parts/right_eyebrow/low",
                    "low": "parts/right_eyebrow/low",
                    "focused": "parts/right_eyebrow/focused"
                  }
                }
              },
              "expressions": {
                "neutral": {
                  "mouth": "neutral",
                  "left_eye": "open",
                  "right_eye": "open",
                  "left_eyebrow": "neutral",
                  "right_eyebrow": "neutral"
                },
                "happy": {"mouth": "happy"},
                "sad": {
                  "mouth": "sad",
                  "left_eyebrow": "sad",
                  "right_eyebrow": "sad"
                },
                "surprised": {
                  "mouth": "surprised",
                  "left_eyebrow": "raised",
                  "right_eyebrow": "raised"
                },
                "talking": {"mouth": "talking"},
                "blinking": {
                  "left_eye": "closed",
                  "right_eye": "closed"
                },
                "winking": {
                  "mouth": "happy",
                  "left_eye": "closed"
                },
                "focused": {
                  "left_eye": "focused",
                  "right_eye": "focused",
                  "left_eyebrow": "focused",
                  "right_eyebrow": "focused"
                },
                "funny": {
                  "mouth": "funny",
                  "left_eye": "closed",
                  "left_eyebrow": "raised",
                  "right_eyebrow": "raised"
                }
              }
            }
            """;

    /**
     * Caps on how much of a manifest is kept; entries past a cap are dropped, not reported as
     * errors.
     */
    private static final int MAX_FEATURES = 128;
    private static final int MAX_STATES_PER_FEATURE = 256;
    private static final int MAX_EXPRESSIONS = 128;
    private static final int MAX_TEXTURES = 128;
    /**
     * Checked against the manifest string's length in chars, before any JSON parsing.
     */
    static final int MAX_MANIFEST_BYTES = 64 * 1024;

    private final String name;
    private final int textureSize;
    private final float logicalSize;
    private final String baseTexture;
    /**
     * Features keyed by normalized id in manifest order; resolve walks them in this order before
     * sorting by zIndex.
     */
    private final Map<String, FeatureDefinition> features;
    /**
     * Preset name to a map of feature id to state name; these names are not checked against
     * features here, and resolve falls back to defaults for unknown ones.
     */
    private final Map<String, Map<String, String>> expressions;
    /**
     * Distinct texture names the pack refers to, base texture first, holding at most MAX_TEXTURES
     * entries.
     */
    private final Set<String> textureNames;

    /**
     * Receives values already normalized by parse and copies both maps, so later changes to the
     * caller's maps do not reach the pack.
     */
    private FacePackDefinition(String name, int textureSize, float logicalSize, String baseTexture,
                               Map<String, FeatureDefinition> features,
                               Map<String, Map<String, String>> expressions) {
        this.name = name;
        this.textureSize = textureSize;
        this.logicalSize = logicalSize;
        this.baseTexture = baseTexture;
        this.features = Collections.unmodifiableMap(new LinkedHashMap<>(features));
        this.expressions = Collections.unmodifiableMap(new LinkedHashMap<>(expressions));
        // The set drops repeats, so the default pack's eyebrow states sad and low add one name
        // between them; the three breaks stop every loop once 128 names are held.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // texturePath turns an invalid base path into an empty string, which is left out here.
        if (!baseTexture.isEmpty()) {
            names.add(baseTexture);
        }
        for (FeatureDefinition feature : features.values()) {
            for (StateDefinition state : feature.states().values()) {
                for (String frame : state.frames()) {
                    if (names.size() >= MAX_TEXTURES) {
                        break;
                    }
                    names.add(frame);
                }
                if (names.size() >= MAX_TEXTURES) {
                    break;
                }
            }
            if (names.size() >= MAX_TEXTURES) {
                break;
            }
        }
        this.textureNames = Collections.unmodifiableSet(names);
    }

    /**
     * The embedded manifest passes parse's checks; each call parses it anew and returns a new
     * instance.
     */
    static FacePackDefinition defaultPack() {
        return parse(DEFAULT_MANIFEST);
    }

    /**
     * Throws IllegalArgumentException for null, blank or too-long input, a formatVersion other
     * than 1, or no usable feature. It also propagates parseFeature's exception when a kept
     * feature has no valid state. Anything else malformed is skipped or replaced by a default.
     * Malformed JSON or a non-object root fails inside Gson before any of these checks.
     */
    static FacePackDefinition parse(String manifest) {
        if (manifest == null || manifest.isBlank() || manifest.length() > MAX_MANIFEST_BYTES) {
            throw new IllegalArgumentException("Face pack manifest is empty or too large");
        }
        JsonObject root = JsonParser.parseString(manifest).getAsJsonObject();
        // A missing formatVersion counts as 1, and a non-numeric one falls back to 1 through
        // integer, so only an explicit other number is rejected.
        int formatVersion = integer(root, "formatVersion", 1);
        if (formatVersion != 1) {
            throw new IllegalArgumentException("Unsupported face pack formatVersion " + formatVersion);
        }
        String name = string(root, "name", "Unnamed face pack");
        int textureSize = clamp(integer(root, "textureSize", DEFAULT_TEXTURE_SIZE), 8, 256);
        float logicalSize = clampFinite(decimal(root, "logicalSize", DEFAULT_LOGICAL_SIZE), 1.0F, 64.0F,
                DEFAULT_LOGICAL_SIZE);
        // An invalid path such as ../base becomes an empty string, which the constructor keeps out
        // of textureNames.
        String baseTexture = texturePath(string(root, "baseTexture", "base"));

        JsonObject featureRoot = object(root, "features");
        if (featureRoot == null || featureRoot.size() == 0) {
            throw new IllegalArgumentException("Face pack does not define any features");
        }
        LinkedHashMap<String, FeatureDefinition> features = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : featureRoot.entrySet()) {
            // Non-object entries are skipped without counting toward MAX_FEATURES; keys that
            // normalize to the same id, such as Mouth and mouth, leave the later entry in place.
            if (features.size() >= MAX_FEATURES || !entry.getValue().isJsonObject()) {
                continue;
            }
            String id = identifier(entry.getKey());
            if (!id.isEmpty()) {
                // parseFeature throws when this feature has no usable state, which aborts the
                // whole parse rather than skipping the feature.
                features.put(id, parseFeature(id, entry.getValue().getAsJsonObject(), logicalSize));
            }
        }
        // Reached when every key normalized to an empty id or every value was a non-object.
        if (features.isEmpty()) {
            throw new IllegalArgumentException("Face pack does not contain any valid features");
        }

        LinkedHashMap<String, Map<String, String>> expressions = new LinkedHashMap<>();
        JsonObject expressionRoot = object(root, "expressions");
        if (expressionRoot != null) {
            for (Map.Entry<String, JsonElement> entry : expressionRoot.entrySet()) {
                // Unlike the feature loop, this one stops outright at the cap.
                if (expressions.size() >= MAX_EXPRESSIONS) {
                    break;
                }
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                String preset = identifier(entry.getKey());
                if (preset.isEmpty()) {
                    continue;
                }
                LinkedHashMap<String, String> states = new LinkedHashMap<>();
                // Non-primitive values and names that fail identifier are dropped, so a preset can
                // end up empty yet still be registered below.
                for (Map.Entry<String, JsonElement> state : entry.getValue().getAsJsonObject().entrySet()) {
                    String feature = identifier(state.getKey());
                    String stateName = state.getValue().isJsonPrimitive() ? identifier(state.getValue().getAsString()) : "";
                    if (!feature.isEmpty() && !stateName.isEmpty()) {
                        states.put(feature, stateName);
                    }
                }
                expressions.put(preset, Collections.unmodifiableMap(states));
            }
        }
        return new FacePackDefinition(name, textureSize, logicalSize, baseTexture, features, expressions);
    }

    private static FeatureDefinition parseFeature(String id, JsonObject json, float logicalSize) {
        String defaultState = identifier(string(json, "defaultState", ""));
        // zIndex is clamped into ±10000, with 0 for absent or non-finite values.
        float zIndex = clampFinite(decimal(json, "zIndex", 0.0F), -10_000.0F, 10_000.0F, 0.0F);
        // Starting from the identity keeps omitted fields neutral; the default eyebrows set only
        // offsetY 0.5 and keep unit scale and the centred pivot.
        Transform baseTransform = parseTransform(object(json, "transform"), Transform.identity(logicalSize), logicalSize);
        JsonObject stateRoot = object(json, "states");
        LinkedHashMap<String, StateDefinition> states = new LinkedHashMap<>();
        if (stateRoot != null) {
            for (Map.Entry<String, JsonElement> entry : stateRoot.entrySet()) {
                if (states.size() >= MAX_STATES_PER_FEATURE) {
                    break;
                }
                String stateName = identifier(entry.getKey());
                // JSON null values are skipped here; other unusable values reach parseState and
                // are dropped below when they give no frames.
                if (stateName.isEmpty() || entry.getValue().isJsonNull()) {
                    continue;
                }
                StateDefinition state = parseState(entry.getValue(), logicalSize);
                if (!state.frames().isEmpty()) {
                    states.put(stateName, state);
                }
            }
        }
        if (states.isEmpty()) {
            throw new IllegalArgumentException("Feature '" + id + "' has no valid states");
        }
        // A missing or unknown defaultState becomes the first kept state in manifest order, so
        // defaultState always names an entry of states.
        if (defaultState.isEmpty() || !states.containsKey(defaultState)) {
            defaultState = states.keySet().iterator().next();
        }
        ArrayList<SignalBinding> bindings = new ArrayList<>();
        JsonObject bindingRoot = object(json, "bindings");
        if (bindingRoot != null) {
            // Keys pass through identifier, so mouthOpen becomes mouthopen and matches a signal,
            // while mouth-open becomes mouth_open and reads as 0. Bindings have no count cap and
            // are applied in manifest order.
            for (Map.Entry<String, JsonElement> entry : bindingRoot.entrySet()) {
                if (!entry.getValue().isJsonObject()) {
                    continue;
                }
                bindings.add(parseBinding(identifier(entry.getKey()), entry.getValue().getAsJsonObject()));
            }
        }
        return new FeatureDefinition(id, defaultState, zIndex, baseTransform, Collections.unmodifiableMap(states),
                List.copyOf(bindings));
    }

    /**
     * A bare string gives one frame at the default 100 ms. An object may give a texture, a frames
     * array, frameTimeMs and a transform patch. Any other shape yields no frames, which
     * parseFeature treats as an invalid state.
     */
    private static StateDefinition parseState(JsonElement element, float logicalSize) {
        if (element.isJsonPrimitive()) {
            String texture = texturePath(element.getAsString());
            return new StateDefinition(texture.isEmpty() ? List.of() : List.of(texture), 100L,
                    TransformPatch.EMPTY);
        }
        if (!element.isJsonObject()) {
            return new StateDefinition(List.of(), 100L, TransformPatch.EMPTY);
        }
        JsonObject json = element.getAsJsonObject();
        ArrayList<String> frames = new ArrayList<>();
        // When present, the single texture becomes frame 0, ahead of the array frames.
        String single = texturePath(string(json, "texture", ""));
        if (!single.isEmpty()) {
            frames.add(single);
        }
        JsonElement frameElement = json.get("frames");
        if (frameElement != null && frameElement.isJsonArray()) {
            frameElement.getAsJsonArray().forEach(frame -> {
                // The size check includes the single texture, so at most 128 frames are kept in
                // total; non-primitive or invalid entries are skipped without counting.
                if (frame.isJsonPrimitive() && frames.size() < MAX_TEXTURES) {
                    String texture = texturePath(frame.getAsString());
                    if (!texture.isEmpty()) {
                        frames.add(texture);
                    }
                }
            });
        }
        // Frame time is clamped into 16..60000 ms, so 5 becomes 16; a non-numeric value falls back
        // to 100.
        long frameTimeMillis = clamp(longValue(json, "frameTimeMs", 100L), 16L, 60_000L);
        // A missing transform gives TransformPatch.EMPTY, which leaves the feature transform as it
        // is.
        TransformPatch patch = parseTransformPatch(object(json, "transform"), logicalSize);
        return new StateDefinition(List.copyOf(frames), frameTimeMillis, patch);
    }

    /**
     * Every amount defaults to 0, so an omitted field adds nothing when the binding is applied;
     * amounts are not clamped until the combined transform is sanitized.
     */
    private static SignalBinding parseBinding(String signal, JsonObject json) {
        return new SignalBinding(
                signal,
                decimal(json, "offsetX", 0.0F),
                decimal(json, "offsetY", 0.0F),
                decimal(json, "offsetZ", 0.0F),
                decimal(json, "extrusionDepth", 0.0F),
                decimal(json, "scaleX", 0.0F),
                decimal(json, "scaleY", 0.0F),
                decimal(json, "rotation", 0.0F),
                decimal(json, "opacity", 0.0F));
    }

    /**
     * Fills each field from the JSON or the fallback, then sanitizes, so out-of-range input is
     * clamped rather than rejected; for example, scaleX 40 becomes 16. A missing object returns
     * the fallback untouched.
     */
    private static Transform parseTransform(JsonObject json, Transform fallback, float logicalSize) {
        if (json == null) {
            return fallback;
        }
        return new Transform(
                decimal(json, "offsetX", fallback.offsetX()),
                decimal(json, "offsetY", fallback.offsetY()),
                decimal(json, "offsetZ", fallback.offsetZ()),
                decimal(json, "extrusionDepth", fallback.extrusionDepth()),
                decimal(json, "scaleX", fallback.scaleX()),
                decimal(json, "scaleY", fallback.scaleY()),
                decimal(json, "rotation", fallback.rotation()),
                decimal(json, "pivotX", fallback.pivotX()),
                decimal(json, "pivotY", fallback.pivotY()),
                decimal(json, "opacity", fallback.opacity()),
                bool(json, "mirrorX", fallback.mirrorX()),
                bool(json, "mirrorY", fallback.mirrorY()),
                parseClip(object(json, "clip"), fallback.clip(), logicalSize)).sanitized(logicalSize);
    }

    /**
     * Unlike parseTransform, absent or non-finite fields stay null so apply keeps the base value.
     * A clip is parsed against the full square, so a patch giving only maxX 4 yields a clip from
     * 0,0 to 4,logicalSize.
     */
    private static TransformPatch parseTransformPatch(JsonObject json, float logicalSize) {
        if (json == null) {
            return TransformPatch.EMPTY;
        }
        return new TransformPatch(
                nullableDecimal(json, "offsetX"),
                nullableDecimal(json, "offsetY"),
                nullableDecimal(json, "offsetZ"),
                nullableDecimal(json, "extrusionDepth"),
                nullableDecimal(json, "scaleX"),
                nullableDecimal(json, "scaleY"),
                nullableDecimal(json, "rotation"),
                nullableDecimal(json, "pivotX"),
                nullableDecimal(json, "pivotY"),
                nullableDecimal(json, "opacity"),
                nullableBoolean(json, "mirrorX"),
                nullableBoolean(json, "mirrorY"),
                object(json, "clip") == null ? null : parseClip(object(json, "clip"), Clip.full(logicalSize),
                        logicalSize));
    }

    /**
     * Missing corners come from the fallback; sanitizing then orders and clamps the bounds.
     */
    private static Clip parseClip(JsonObject json, Clip fallback, float logicalSize) {
        if (json == null) {
            return fallback;
        }
        return new Clip(decimal(json, "minX", fallback.minX()), decimal(json, "minY", fallback.minY()),
                decimal(json, "maxX", fallback.maxX()), decimal(json, "maxY", fallback.maxY())).sanitized(logicalSize);
    }

    /**
     * Builds the draw list for one moment: one layer per feature whose chosen state has frames,
     * sorted by zIndex and then by feature id. nowMillis drives frame animation. The snapshot
     * feeds signal bindings and may be null, in which case every binding signal is 0.
     */
    List<LayerSpec> resolve(ExpressionSnapshot expressionSnapshot, FaceState faceState, long nowMillis) {
        // With no face state, one is derived from the snapshot through FaceState.fromSnapshot.
        FaceState safeState = faceState == null ? FaceState.fromSnapshot(expressionSnapshot) : faceState;
        // A blank preset falls back to the snapshot expression's wire name when a snapshot exists.
        String preset = safeState.preset().isBlank() && expressionSnapshot != null
                ? expressionSnapshot.expression().wireName() : safeState.preset();
        // States are layered: feature defaults, then the preset's entries, then face-state
        // features, each later put overriding earlier ones. With the default pack and preset
        // winking, the mouth becomes happy and left_eye closed while right_eye stays open.
        LinkedHashMap<String, String> selectedStates = new LinkedHashMap<>();
        for (FeatureDefinition feature : features.values()) {
            selectedStates.put(feature.id(), feature.defaultState());
        }
        // The preset name is normalized like manifest keys, so HAPPY finds happy; an unknown
        // preset leaves the defaults in place.
        Map<String, String> presetStates = expressions.get(identifier(preset));
        if (presetStates != null) {
            selectedStates.putAll(presetStates);
        }
        // Face-state entries are copied without identifier normalization and may name features the
        // pack lacks; only ids in features are read below.
        selectedStates.putAll(safeState.features());

        Map<String, FaceFeatureConfig.FeatureOffset> configuredOffsets = FaceFeatureConfig.offsets();
        ArrayList<LayerSpec> layers = new ArrayList<>();
        for (FeatureDefinition feature : features.values()) {
            // An unknown state name from a preset or face state falls back to the feature's
            // default state instead of dropping the layer.
            String stateName = selectedStates.getOrDefault(feature.id(), feature.defaultState());
            StateDefinition state = feature.states().get(stateName);
            if (state == null) {
                state = feature.states().get(feature.defaultState());
            }
            if (state == null || state.frames().isEmpty()) {
                continue;
            }
            // Multi-frame states cycle by elapsed time, with negative times treated as 0. With 3
            // frames at 100 ms, nowMillis 250 gives index 2 and 350 wraps to 0.
            int frameIndex = state.frames().size() == 1
                    ? 0
                    : (int) ((Math.max(0L, nowMillis) / state.frameTimeMillis()) % state.frames().size());
            // The order is fixed: state patch over the feature transform, each binding in turn,
            // then the configured offset. Every step sanitizes, so with logicalSize 8, offsetX 30
            // plus a binding's 5 clamps to 32, and an offset of -2 then gives 30, not 33.
            Transform transform = state.transform().apply(feature.transform(), logicalSize);
            for (SignalBinding binding : feature.bindings()) {
                transform = binding.apply(transform, signal(expressionSnapshot, binding.signal()), logicalSize);
            }
            // Features without a configured offset get a zero offset; the offset map is fetched
            // once per call, before the loop.
            FaceFeatureConfig.FeatureOffset offset = configuredOffsets.getOrDefault(
                    feature.id(), new FaceFeatureConfig.FeatureOffset(0.0F, 0.0F, 0.0F));
            transform = transform.withAddedOffset(offset.x(), offset.y(), offset.z(), logicalSize);
            layers.add(new LayerSpec(feature.id(), state.frames().get(frameIndex), transform, feature.zIndex()));
        }
        // Ties in zIndex are broken by lexicographic feature id, so equal-depth layers keep a
        // stable order.
        layers.sort(Comparator.comparingDouble(LayerSpec::zIndex).thenComparing(LayerSpec::featureId));
        return List.copyOf(layers);
    }

    String name() {
        return name;
    }

    int textureSize() {
        return textureSize;
    }

    float logicalSize() {
        return logicalSize;
    }

    String baseTexture() {
        return baseTexture;
    }

    Map<String, FeatureDefinition> features() {
        return features;
    }

    Set<String> textureNames() {
        return textureNames;
    }

    /**
     * Returns a read-only view of the preset names, in manifest order.
     */
    Set<String> expressionNames() {
        return expressions.keySet();
    }

    /**
     * Matches a binding's signal name case-insensitively to a snapshot value. Head angles are
     * divided by 45 and clamped to -1..1, so a yaw of 22.5 gives 0.5 and 90 gives 1. Directional
     * variants keep one sign: pitchup is the negated pitch when pitch is negative, otherwise 0.
     * Position and scale pass through unscaled. Every motion signal is 0 when motion is not valid,
     * and unknown names give 0.
     */
    private static float signal(ExpressionSnapshot snapshot, String signal) {
        if (snapshot == null || signal == null) {
            return 0.0F;
        }
        float pitch = snapshot.motion().valid() ? signedUnit(snapshot.motion().pitch(), 45.0F) : 0.0F;
        float yaw = snapshot.motion().valid() ? signedUnit(snapshot.motion().yaw(), 45.0F) : 0.0F;
        float roll = snapshot.motion().valid() ? signedUnit(snapshot.motion().roll(), 45.0F) : 0.0F;
        float x = snapshot.motion().valid() ? snapshot.motion().positionX() : 0.0F;
        float y = snapshot.motion().valid() ? snapshot.motion().positionY() : 0.0F;
        return switch (signal.toLowerCase(Locale.ROOT)) {
            case "smile", "smilescore" -> snapshot.smileScore();
            case "mouthopen", "mouthopenscore" -> snapshot.mouthOpenScore();
            case "mouthwide", "mouthwidescore" -> snapshot.mouthWideScore();
            case "sad", "sadscore" -> snapshot.sadScore();
            case "blink", "blinkscore" -> snapshot.blinkScore();
            case "wink", "winkscore" -> snapshot.winkScore();
            case "headpitch", "pitch" -> pitch;
            case "headyaw", "yaw" -> yaw;
            case "headroll", "roll" -> roll;
            case "pitchup" -> Math.max(0.0F, -pitch);
            case "pitchdown" -> Math.max(0.0F, pitch);
            case "yawleft" -> Math.max(0.0F, -yaw);
            case "yawright" -> Math.max(0.0F, yaw);
            case "rollleft" -> Math.max(0.0F, -roll);
            case "rollright" -> Math.max(0.0F, roll);
            case "facex", "facepositionx", "positionx" -> x;
            case "facey", "facepositiony", "positiony" -> y;
            case "faceleft" -> Math.max(0.0F, -x);
            case "faceright" -> Math.max(0.0F, x);
            case "faceup" -> Math.max(0.0F, -y);
            case "facedown" -> Math.max(0.0F, y);
            case "facescale", "scale" -> snapshot.motion().valid() ? snapshot.motion().scale() : 0.0F;
            case "confidence" -> snapshot.confidence();
            default -> 0.0F;
        };
    }

    /**
     * A non-finite value or a non-positive range gives 0 instead of NaN or infinity.
     */
    private static float signedUnit(float value, float range) {
        if (!Float.isFinite(value) || !Float.isFinite(range) || range <= 0.0F) {
            return 0.0F;
        }
        return Math.max(-1.0F, Math.min(1.0F, value / range));
    }

    /**
     * Returns null for a missing owner, a missing key or a non-object value; callers treat each of
     * these as absent.
     */
    private static JsonObject object(JsonObject owner, String name) {
        if (owner == null) {
            return null;
        }
        JsonElement element = owner.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String string(JsonObject owner, String name, String fallback) {
        JsonElement element = owner == null ? null : owner.get(name);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    /**
     * A primitive Gson cannot convert, such as the string abc read as a number, throws inside
     * getAsInt and yields the fallback instead of aborting the parse.
     */
    private static int integer(JsonObject owner, String name, int fallback) {
        JsonElement element = owner == null ? null : owner.get(name);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    /**
     * Same fallback rules as integer, for 64-bit values such as frame times.
     */
    private static long longValue(JsonObject owner, String name, long fallback) {
        JsonElement element = owner == null ? null : owner.get(name);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsLong() : fallback;
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    private static float decimal(JsonObject owner, String name, float fallback) {
        Float value = nullableDecimal(owner, name);
        return value == null ? fallback : value;
    }

    /**
     * Non-primitive values become NaN and are reported as null, as are infinite ones; 1e40
     * overflows the float range, becomes infinity and counts as missing.
     */
    private static Float nullableDecimal(JsonObject owner, String name) {
        JsonElement element = owner == null ? null : owner.get(name);
        try {
            float value = element != null && element.isJsonPrimitive() ? element.getAsFloat() : Float.NaN;
            return Float.isFinite(value) ? value : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static boolean bool(JsonObject owner, String name, boolean fallback) {
        Boolean value = nullableBoolean(owner, name);
        return value == null ? fallback : value;
    }

    /**
     * Returns null for absent or non-primitive values; other primitives go through Gson's boolean
     * conversion.
     */
    private static Boolean nullableBoolean(JsonObject owner, String name) {
        JsonElement element = owner == null ? null : owner.get(name);
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Trims, lower-cases with the root locale, and turns dashes and spaces into underscores. The
     * result is accepted only when it is 1..64 chars of a-z, 0-9 and underscore. So " Left-Eye "
     * becomes left_eye, while eye.left becomes empty, which every caller treats as invalid.
     */
    private static String identifier(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return !normalized.isEmpty() && normalized.length() <= 64 && normalized.matches("[a-z0-9_]+")
                ? normalized : "";
    }

    /**
     * Turns backslashes into slashes and drops a .png suffix before the checks. It returns empty
     * for a path that is absolute, contains .. or a colon, or uses characters other than letters,
     * digits, _, ., / and -. So parts\mouth\happy.png becomes parts/mouth/happy, and the length
     * limit applies to the stripped form.
     */
    private static String texturePath(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().replace('\\', '/');
        if (normalized.endsWith(".png")) {
            normalized = normalized.substring(0, normalized.length() - 4);
        }
        if (normalized.isEmpty() || normalized.length() > FacePackData.MAX_TEXTURE_NAME_LENGTH || normalized.startsWith("/") ||
                normalized.contains("..") || normalized.contains(":") ||
                !normalized.matches("[A-Za-z0-9_./-]+")) {
            return "";
        }
        return normalized;
    }

    /**
     * The finite check comes first because Math.max and Math.min pass NaN through, so NaN would
     * otherwise leave the clamp unchanged.
     */
    private static float clampFinite(float value, float min, float max, float fallback) {
        return !Float.isFinite(value) ? fallback : Math.max(min, Math.min(max, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * One drawable layer from resolve: the current frame's texture and its fully combined
     * transform.
     */
    @Environment(EnvType.CLIENT)
    record LayerSpec(String featureId, String textureName, Transform transform, float zIndex) {
    }

    /**
     * As built by parseFeature, states holds at least one entry and contains defaultState;
     * bindings are applied in list order.
     */
    @Environment(EnvType.CLIENT)
    record FeatureDefinition(String id, String defaultState, float zIndex, Transform transform,
                             Map<String, StateDefinition> states, List<SignalBinding> bindings) {
    }

    /**
     * As kept by parseFeature, frames is non-empty; frameTimeMillis is 100 for bare strings and
     * 16..60000 otherwise.
     */
    @Environment(EnvType.CLIENT)
    record StateDefinition(List<String> frames, long frameTimeMillis, TransformPatch transform) {
    }

    @Environment(EnvType.CLIENT)
    record Transform(float offsetX, float offsetY, float offsetZ, float extrusionDepth, float scaleX, float scaleY,
                     float rotation, float pivotX, float pivotY, float opacity, boolean mirrorX, boolean mirrorY,
                     Clip clip) {
        /**
         * Neutral transform: no offset, depth 0.5, unit scale, no rotation, full opacity, no
         * mirroring, pivot at half the logical size on both axes (4,4 for size 8) and a full clip.
         */
        static Transform identity(float logicalSize) {
            return new Transform(0.0F, 0.0F, 0.0F, 0.5F, 1.0F, 1.0F, 0.0F,
                    logicalSize / 2.0F, logicalSize / 2.0F, 1.0F, false, false, Clip.full(logicalSize));
        }

        /**
         * Returns a copy with every float clamped and each non-finite value replaced by its
         * identity default. Offsets and pivots are bounded by four times logicalSize, ±32 for size
         * 8. Scale stays in 0.01..16, rotation in ±3600 and opacity in 0..1. A null clip becomes
         * the full clip.
         */
        Transform sanitized(float logicalSize) {
            return new Transform(
                    clampFinite(offsetX, -logicalSize * 4.0F, logicalSize * 4.0F, 0.0F),
                    clampFinite(offsetY, -logicalSize * 4.0F, logicalSize * 4.0F, 0.0F),
                    clampFinite(offsetZ, -logicalSize * 4.0F, logicalSize * 4.0F, 0.0F),
                    clampFinite(extrusionDepth, 0.0F, logicalSize * 4.0F, 0.5F),
                    clampFinite(scaleX, 0.01F, 16.0F, 1.0F),
                    clampFinite(scaleY, 0.01F, 16.0F, 1.0F),
                    clampFinite(rotation, -3_600.0F, 3_600.0F, 0.0F),
                    clampFinite(pivotX, -logicalSize * 4.0F, logicalSize * 4.0F, logicalSize / 2.0F),
                    clampFinite(pivotY, -logicalSize * 4.0F, logicalSize * 4.0F, logicalSize / 2.0F),
                    clampFinite(opacity, 0.0F, 1.0F, 1.0F), mirrorX, mirrorY,
                    clip == null ? Clip.full(logicalSize) : clip.sanitized(logicalSize));
        }

        /**
         * Adds the configured offset and re-clamps, so a large offset cannot push a layer past the
         * sanitized bounds.
         */
        Transform withAddedOffset(float x, float y, float z, float logicalSize) {
            return new Transform(offsetX + x, offsetY + y, offsetZ + z, extrusionDepth, scaleX, scaleY, rotation,
                    pivotX, pivotY, opacity, mirrorX, mirrorY, clip).sanitized(logicalSize);
        }
    }

    @Environment(EnvType.CLIENT)
    record TransformPatch(Float offsetX, Float offsetY, Float offsetZ, Float extrusionDepth, Float scaleX,
                          Float scaleY, Float rotation, Float pivotX, Float pivotY, Float opacity,
                          Boolean mirrorX, Boolean mirrorY, Clip clip) {
        /**
         * Patch with every field null, so apply returns base values, though still sanitized.
         */
        static final TransformPatch EMPTY = new TransformPatch(null, null, null, null, null, null, null, null, null,
                null, null, null, null);

        /**
         * A clip in the patch replaces the base clip whole rather than intersecting with it.
         */
        Transform apply(Transform base, float logicalSize) {
            return new Transform(offsetX == null ? base.offsetX() : offsetX,
                    offsetY == null ? base.offsetY() : offsetY,
                    offsetZ == null ? base.offsetZ() : offsetZ,
                    extrusionDepth == null ? base.extrusionDepth() : extrusionDepth,
                    scaleX == null ? base.scaleX() : scaleX,
                    scaleY == null ? base.scaleY() : scaleY,
                    rotation == null ? base.rotation() : rotation,
                    pivotX == null ? base.pivotX() : pivotX,
                    pivotY == null ? base.pivotY() : pivotY,
                    opacity == null ? base.opacity() : opacity,
                    mirrorX == null ? base.mirrorX() : mirrorX,
                    mirrorY == null ? base.mirrorY() : mirrorY,
                    clip == null ? base.clip() : clip).sanitized(logicalSize);
        }
    }

    @Environment(EnvType.CLIENT)
    record Clip(float minX, float minY, float maxX, float maxY) {
        static Clip full(float logicalSize) {
            return new Clip(0.0F, 0.0F, logicalSize, logicalSize);
        }

        /**
         * A non-finite bound makes its axis span all of 0..logicalSize, because Math.min and
         * Math.max both return NaN and each clamp falls back to its edge.
         */
        Clip sanitized(float logicalSize) {
            // Swapped bounds are reordered and clamped into 0..logicalSize, e.g. minX 6, maxX 2 with
            // size 8 gives minX 2, maxX 6.
            float minX = clampFinite(Math.min(this.minX, this.maxX), 0.0F, logicalSize, 0.0F);
            float minY = clampFinite(Math.min(this.minY, this.maxY), 0.0F, logicalSize, 0.0F);
            float maxX = clampFinite(Math.max(this.minX, this.maxX), 0.0F, logicalSize, logicalSize);
            float maxY = clampFinite(Math.max(this.minY, this.maxY), 0.0F, logicalSize, logicalSize);
            return new Clip(minX, minY, maxX, maxY);
        }
    }

    @Environment(EnvType.CLIENT)
    record SignalBinding(String signal, float offsetX, float offsetY, float offsetZ, float extrusionDepth,
                         float scaleX, float scaleY, float rotation, float opacity) {
        Transform apply(Transform base, float signalValue, float logicalSize) {
            // A non-finite signal counts as 0 and others are clamped to -1..1, so each amount caps
            // what the binding adds. Offset 2 with signal 0.5 adds 1, and opacity -1 with a blink
            // of 0.8 turns opacity 1 into 0.2. Pivot, mirroring and clip carry over unchanged.
            float value = clampFinite(signalValue, -1.0F, 1.0F, 0.0F);
            return new Transform(
                    base.offsetX() + offsetX * value,
                    base.offsetY() + offsetY * value,
                    base.offsetZ() + offsetZ * value,
                    base.extrusionDepth() + extrusionDepth * value,
                    base.scaleX() + scaleX * value,
                    base.scaleY() + scaleY * value,
                    base.rotation() + rotation * value,
                    base.pivotX(), base.pivotY(),
                    base.opacity() + opacity * value,
                    base.mirrorX(), base.mirrorY(), base.clip()).sanitized(logicalSize);
        }
    }
}
