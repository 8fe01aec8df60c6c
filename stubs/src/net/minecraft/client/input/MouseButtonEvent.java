// Stand-in for Minecraft's MouseButtonEvent: the pointer in GUI coordinates and the button.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
