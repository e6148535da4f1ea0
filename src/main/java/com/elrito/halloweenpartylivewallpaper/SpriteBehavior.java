/*
 * Kinds of behaviour a sprite can carry in its parameter list.
 */
package com.elrito.halloweenpartylivewallpaper;

enum SpriteBehavior {
    DEFAULT, ROTATE, PENDULUM, PRESS, SCALE, FIREWORK, STAMP
}
