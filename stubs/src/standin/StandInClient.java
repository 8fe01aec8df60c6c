// Stand-in for the game client that loads this mod: it does the host's part and no more. It reads
// the mods' fabric.mod.json, calls their main and client entrypoints, applies their mixin configs,
// then takes commands from standard input, one a line, and draws a frame after each (see README).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class StandInClient {
    private static final int SCALE = 2;
    private static final long FRAME_MS = 50;

    private final Minecraft minecraft;
    private BufferedImage frame;
    private double mouseX;
    private double mouseY;

    private StandInClient(Path gameDir, int width, int height) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        minecraft = new Minecraft(new Window(width, height));
        List<JsonObject> mods = readMods();
        for (String kind : List.of("main", "client")) {
            for (JsonObject mod : mods) {
                for (String className : entrypoints(mod, kind)) {
                    Object entrypoint = Class.forName(className).getDeclaredConstructor().newInstance();
                    if (kind.equals("main")) ((ModInitializer) entrypoint).onInitialize();
                    else ((ClientModInitializer) entrypoint).onInitializeClient();
                }
            }
        }
        // Mixin configs are applied only after all entrypoints have run. With Fabric and Mixin,
        // they take effect as target classes load, before any entrypoint runs.
        for (JsonObject mod : mods) {
            for (JsonElement config : mod.has("mixins") ? mod.getAsJsonArray("mixins") : new JsonArray()) {
                // An object entry's environment is ignored here, so a server-only config is
                // applied too; Fabric skips such a config on the client.
                applyMixinConfig(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
        }
        drawFrame();
    }

    /** Starts the client over a game dir, with the GUI size in GUI pixels. */
    public static StandInClient start(Path gameDir, int width, int height) throws Exception {
        return new StandInClient(gameDir, width, height);
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        String[] size = (args.length > 1 ? args[1] : "640x360").split("x");
        StandInClient client = start(gameDir, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && client.run(line)) {
            // Each command draws its own frame.
        }
        System.exit(0);
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /** Runs one command and draws a frame; false once the command is quit. */
    public boolean run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        String rest = line.trim().substring(words[0].length()).trim();
        Screen screen = minecraft.screen;
        switch (words[0]) {
            case "" -> { }
            case "key" -> {
                List<String> flags = List.of(words).subList(2, words.length);
                int modifiers = (flags.contains("ctrl") ? GLFW.GLFW_MOD_CONTROL : 0) | (flags.contains("shift") ? GLFW.GLFW_MOD_SHIFT : 0);
                int action = flags.contains("repeat") ? GLFW.GLFW_REPEAT : flags.contains("release") ? GLFW.GLFW_RELEASE : GLFW.GLFW_PRESS;
                int key = GLFW.class.getField("GLFW_KEY_" + words[1].toUpperCase()).getInt(null);
                minecraft.keyboardHandler.keyPress(minecraft.getWindow().handle(), action, new KeyEvent(key, 0, modifiers));
            }
            case "type" -> rest.codePoints().forEach(c -> {
                if (minecraft.screen != null) minecraft.screen.charTyped(new CharacterEvent(c, 0));
            });
            case "click", "press", "release", "drag" -> {
                double x = Double.parseDouble(words[1]);
                double y = Double.parseDouble(words[2]);
                MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
                if (screen != null && !words[0].equals("release") && !words[0].equals("drag")) screen.mouseClicked(event, false);
                if (screen != null && words[0].equals("drag")) screen.mouseDragged(event, x - mouseX, y - mouseY);
                if (screen != null && (words[0].equals("release") || words[0].equals("click"))) screen.mouseReleased(event);
                mouseX = x;
                mouseY = y;
            }
            case "scroll" -> {
                mouseX = Double.parseDouble(words[1]);
                mouseY = Double.parseDouble(words[2]);
                double horizontal = words.length > 4 ? Double.parseDouble(words[4]) : 0.0;
                if (screen != null) screen.mouseScrolled(mouseX, mouseY, horizontal, Double.parseDouble(words[3]));
            }
            case "drop" -> {
                // Paths with spaces are written in double quotes.
                List<Path> paths = new ArrayList<>();
                Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(rest);
                while (matcher.find()) paths.add(Path.of(matcher.group(1) != null ? matcher.group(1) : matcher.group(2)));
                if (screen != null) screen.onFilesDrop(paths);
            }
            case "clipboard" -> minecraft.keyboardHandler.setClipboard(rest);
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(Math.max(1, Math.min(FRAME_MS, end - System.currentTimeMillis())));
                    drawFrame();
                }
            }
            case "shot" -> {
                Path file = Path.of(rest).toAbsolutePath();
                Files.createDirectories(file.getParent());
                ImageIO.write(frame, "png", file.toFile());
            }
            case "quit" -> {
                return false;
            }
            default -> System.out.println("unknown command: " + words[0]);
        }
        drawFrame();
        return true;
    }

    private void drawFrame() {
        Window window = minecraft.getWindow();
        BufferedImage image = new BufferedImage(window.getGuiScaledWidth() * SCALE, window.getGuiScaledHeight() * SCALE, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image, SCALE);
        // The world behind the screens.
        graphics.fill(0, 0, window.getGuiScaledWidth(), window.getGuiScaledHeight(), 0xFF3A5F2A);
        if (minecraft.screen != null) {
            minecraft.screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 1.0f);
        }
        frame = image;
    }

    private static List<JsonObject> readMods() throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(StandInClient.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                mods.add(JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
        return mods;
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> classes = new ArrayList<>();
        JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
        for (JsonElement entry : entrypoints.has(kind) ? entrypoints.getAsJsonArray(kind) : new JsonArray()) {
            // Only the class name is used here. An object entry's adapter is ignored, and Fabric's
            // Class::member form is not split as the real loader's default adapter does.
            classes.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
        }
        return classes;
    }

    /**
     * Applies the mixins of one config that the stand-in can host: @Inject at the HEAD of
     * KeyboardHandler.keyPress. The handler runs on an instance of a concrete subclass of the
     * abstract mixin class, made here.
     */
    private void applyMixinConfig(String configName) throws Exception {
        JsonObject config;
        try (InputStream in = StandInClient.class.getClassLoader().getResourceAsStream(configName)) {
            config = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String mixinPackage = config.get("package").getAsString();
        for (String key : List.of("mixins", "client")) {
            for (JsonElement name : config.has(key) ? config.getAsJsonArray(key) : new JsonArray()) {
                String className = mixinPackage + "." + name.getAsString();
                ClassNode node = new ClassNode();
                try (InputStream in = StandInClient.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
                    new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
                }
                List<?> targets = (List<?>) annotationValue(both(node.visibleAnnotations, node.invisibleAnnotations), "Lorg/spongepowered/asm/mixin/Mixin;", "value");
                Class<?> mixinClass = Class.forName(className);
                // The handler runs on a fresh object of a generated subclass, not on the
                // KeyboardHandler. Real Mixin merges the method into its target, so there this
                // refers to the keyboard handler and @Shadow members are wired.
                Object instance = concreteSubclass(mixinClass).getDeclaredConstructor().newInstance();
                for (MethodNode method : node.methods) {
                    List<?> injectInto = (List<?>) annotationValue(both(method.visibleAnnotations, method.invisibleAnnotations), "Lorg/spongepowered/asm/mixin/injection/Inject;", "method");
                    if (injectInto == null) continue;
                    List<?> at = (List<?>) annotationValue(both(method.visibleAnnotations, method.invisibleAnnotations), "Lorg/spongepowered/asm/mixin/injection/Inject;", "at");
                    String point = (String) annotationValue(List.of((AnnotationNode) at.get(0)), "Lorg/spongepowered/asm/mixin/injection/At;", "value");
                    // Only the target, the method name and the At value are checked; cancellable
                    // is never read. KeyboardHandler always passes a cancellable CallbackInfo
                    // here, whereas Mixin throws when a handler not declared cancellable = true
                    // cancels.
                    boolean keyPressHead = targets.equals(List.of(Type.getType(KeyboardHandler.class)))
                            && injectInto.equals(List.of("keyPress")) && "HEAD".equals(point);
                    if (!keyPressHead) {
                        throw new IllegalStateException("The stand-in client hosts only @Inject at the HEAD of KeyboardHandler.keyPress: " + className + "." + method.name);
                    }
                    Method handler = mixinClass.getDeclaredMethod(method.name, long.class, int.class, KeyEvent.class, CallbackInfo.class);
                    handler.setAccessible(true);
                    minecraft.keyboardHandler.keyPressHeadInjections.add((window, action, event, ci) -> {
                        try {
                            handler.invoke(instance, window, action, event, ci);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                }
            }
        }
    }

    private static List<AnnotationNode> both(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationNode> all = new ArrayList<>();
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all;
    }

    private static Object annotationValue(List<AnnotationNode> annotations, String descriptor, String name) {
        for (AnnotationNode annotation : annotations) {
            if (annotation.desc.equals(descriptor) && annotation.values != null) {
                for (int i = 0; i < annotation.values.size(); i += 2) {
                    if (annotation.values.get(i).equals(name)) return annotation.values.get(i + 1);
                }
            }
        }
        return null;
    }

    private static Class<?> concreteSubclass(Class<?> abstractClass) {
        String superName = Type.getInternalName(abstractClass);
        String name = superName + "$StandIn";
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, superName, null);
        var constructor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        constructor.visitCode();
        constructor.visitVarInsn(Opcodes.ALOAD, 0);
        constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        constructor.visitInsn(Opcodes.RETURN);
        constructor.visitMaxs(0, 0);
        constructor.visitEnd();
        writer.visitEnd();
        byte[] bytes = writer.toByteArray();
        return new ClassLoader(abstractClass.getClassLoader()) {
            Class<?> define() {
                return defineClass(name.replace('/', '.'), bytes, 0, bytes.length);
            }
        }.define();
    }
}
