// Stand-in for Blaze3D's RenderPipeline: a named way of drawing (the host draws nothing).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
