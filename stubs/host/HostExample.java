// Host example: does the host's part for the mod and no more. It reads fabric.mod.json, calls the
// "main" then the "client" entrypoint, starts the client in a run directory, joins the local player
// to a stand-in server that has one other player, then reads lines from its input:
//   tick                        a client tick, then the HUD and the players are drawn
//   track <file>                the face tracker stand-in sends the file's frames
//   wait <ms>                   let time pass
//   other pack <folder>         the other player sends the face pack in a folder (face-pack.json, PNGs)
//   other state <preset> [feature=state ...]   the other player sends a face state
//   other snapshot <expression> <mouth> <mouthOpen score>   the other player sends a snapshot
//   other leave | other join    the other player leaves or comes back
//   leave | join                the local player leaves or joins again
//   /<command>                  the local player types a client command, e.g. /facetrack status
//   quit                        the local player leaves and the host stops
// Each hop of a payload, each texture registered or destroyed, each HUD fill and text and, per player
// and texture, the quads drawn (count, vertex bounds in head space, alpha) is printed.
package host;

import com.galribex.expression.ClientExpressionPayload;
import com.galribex.expression.ClientExpressionTexturesPayload;
import com.galribex.expression.ClientFacePackPayload;
import com.galribex.expression.ClientFaceStatePayload;
import com.galribex.expression.Expression;
import com.galribex.expression.ExpressionParts;
import com.galribex.expression.ExpressionSnapshot;
import com.galribex.expression.ExpressionTextureSet;
import com.galribex.expression.FaceMotion;
import com.galribex.expression.FacePackData;
import com.galribex.expression.FaceState;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1007;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_332;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_634;
import net.minecraft.class_7157;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9779;
import net.minecraft.server.MinecraftServer;

public final class HostExample {
    public static final UUID LOCAL_ID = UUID.fromString("00000000-0000-0000-0000-00000000a1e0");
    public static final UUID OTHER_ID = UUID.fromString("00000000-0000-0000-0000-00000000b0b0");

    public final class_310 client = class_310.method_1551();
    public final MinecraftServer server = new MinecraftServer();
    public final class_3222 localOnServer = new class_3222(LOCAL_ID, "Alex");
    public final class_3222 other = new class_3222(OTHER_ID, "Bob");
    /** What the server sent to the other player's client. */
    public final List<class_8710> otherReceived = new ArrayList<>();
    /** Feedback and errors of the local player's commands. */
    public final List<String> chat = new ArrayList<>();
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private final class_1007 playerRenderer = new class_1007(new class_591<>());
    private final class_742 otherOnClient = new class_742(OTHER_ID, "Bob");
    /** What the last tick drew: per player name, per texture id. */
    public final Map<String, Map<String, RenderRecorder.Drawn>> drawn = new LinkedHashMap<>();

    /** Starts the mod in a client whose run directory is runDir, and joins the local player. */
    public HostExample(Path runDir) throws IOException, ReflectiveOperationException {
        client.field_1697 = runDir.toFile();
        JsonObject entrypoints;
        try (InputStream in = HostExample.class.getResourceAsStream("/fabric.mod.json")) {
            entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (JsonElement main : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(main.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, new class_7157());
        LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(new class_1299<class_742>(), playerRenderer,
                new LivingEntityFeatureRendererRegistrationCallback.RegistrationHelper() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T extends class_1309> void register(class_3887<T, ? extends class_583<T>> featureRenderer) {
                        playerRenderer.addFeature((class_3887<class_742, class_591<class_742>>) (Object) featureRenderer);
                    }
                }, new class_5617.class_5618());
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        joinServer(other, payload -> otherReceived.add(payload));
        join();
    }

    public static void main(String[] args) throws Exception {
        HostExample host = new HostExample(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line);
                if (!host.run(line.trim())) {
                    break;
                }
            }
        }
        System.exit(0);
    }

    /** Runs one input line; false once the host should stop. */
    public boolean run(String line) throws Exception {
        String[] words = line.split("\\s+");
        if (line.startsWith("/")) {
            command(line.substring(1));
            return true;
        }
        switch (words[0]) {
            case "tick" -> tick();
            case "track" -> FaceTracker.send(Files.readAllLines(Path.of(words[1])), FaceTracker.DEFAULT_PORT);
            case "wait" -> Thread.sleep(Long.parseLong(words[1]));
            case "join" -> join();
            case "leave" -> leave();
            case "quit" -> {
                leave();
                return false;
            }
            case "other" -> other(words);
            default -> System.out.println("Unknown line: " + line);
        }
        return true;
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        HudRenderCallback.EVENT.invoker().onHudRender(new class_332(320), new class_9779());
        drawn.clear();
        if (client.field_1724 != null) {
            render(client.field_1724);
            if (server.method_3760().method_14571().contains(other)) {
                render(otherOnClient);
            }
        }
    }

    private void render(class_742 player) {
        RenderRecorder recorder = new RenderRecorder();
        playerRenderer.render(player, new class_4587(), recorder, 0xF000F0);
        Map<String, RenderRecorder.Drawn> byTexture = recorder.drawn();
        drawn.put(player.toString(), byTexture);
        if (byTexture.isEmpty()) {
            System.out.println("[render] " + player + ": nothing drawn");
        }
        byTexture.forEach((texture, quads) -> System.out.println("[render] " + player + " " + texture + ": " + quads));
    }

    public void join() {
        if (client.field_1724 != null) {
            return;
        }
        client.field_1724 = new class_746(LOCAL_ID, "Alex");
        joinServer(localOnServer, ClientPlayNetworking::receive);
        ClientPlayNetworking.connect(payload -> ServerPlayNetworking.receive(server, localOnServer, payload));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_634(), ClientPlayNetworking::send, client);
    }

    public void leave() {
        if (client.field_1724 == null) {
            return;
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(), client);
        ClientPlayNetworking.connect(null);
        client.field_1724 = null;
        leaveServer(localOnServer);
    }

    /** The local player types a command. */
    public void command(String input) {
        try {
            commands.execute(input, new CommandSource());
        } catch (CommandSyntaxException exception) {
            say("[chat error] " + exception.getMessage());
        }
    }

    private void say(String line) {
        chat.add(line);
        System.out.println(line);
    }

    private void joinServer(class_3222 player, net.fabricmc.fabric.api.networking.v1.PacketSender playerClient) {
        server.method_3760().method_14571().add(player);
        ServerPlayNetworking.connect(player, playerClient);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player),
                payload -> ServerPlayNetworking.send(player, payload), server);
    }

    private void leaveServer(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), server);
        server.method_3760().method_14571().remove(player);
        ServerPlayNetworking.disconnect(player);
    }

    private void other(String[] words) throws IOException {
        switch (words[1]) {
            case "pack" -> {
                FacePackData pack = packFrom(Path.of(words[2]));
                otherSends(new ClientFacePackPayload(pack));
                otherSends(new ClientExpressionTexturesPayload(new ExpressionTextureSet(pack.textures())));
            }
            case "state" -> {
                Map<String, String> features = new LinkedHashMap<>();
                for (int i = 3; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    features.put(pair[0], pair[1]);
                }
                otherSends(new ClientFaceStatePayload(new FaceState(words.length > 2 ? words[2] : "", features)));
            }
            case "snapshot" -> otherSends(new ClientExpressionPayload(new ExpressionSnapshot(System.currentTimeMillis(),
                    Expression.valueOf(words[2].toUpperCase(Locale.ROOT)),
                    new ExpressionParts(ExpressionParts.Mouth.valueOf(words[3].toUpperCase(Locale.ROOT)), null, null, null, null),
                    FaceMotion.NONE, 0.0f, Float.parseFloat(words[4]), 0.0f, 0.0f, 0.0f, 0.0f, 1.0f)));
            case "leave" -> leaveServer(other);
            case "join" -> joinServer(other, payload -> otherReceived.add(payload));
            default -> System.out.println("Unknown line: other " + words[1]);
        }
    }

    private void otherSends(class_8710 payload) {
        ServerPlayNetworking.receive(server, other, payload);
    }

    private final class CommandSource implements FabricClientCommandSource {
        @Override
        public void sendFeedback(class_2561 message) {
            say("[chat] " + message);
        }

        @Override
        public void sendError(class_2561 message) {
            say("[chat error] " + message);
        }

        @Override
        public class_310 getClient() {
            return client;
        }

        @Override
        public class_746 getPlayer() {
            return client.field_1724;
        }
    }

    /** face-pack.json and every PNG below the folder, named by their path without ".png". */
    private static FacePackData packFrom(Path folder) throws IOException {
        Map<String, byte[]> textures = new LinkedHashMap<>();
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".png")).sorted().toList()) {
                String name = folder.relativize(file).toString().replace('\\', '/');
                textures.put(name.substring(0, name.length() - 4), Files.readAllBytes(file));
            }
        }
        return new FacePackData(Files.readString(folder.resolve("face-pack.json")), textures);
    }
}
