/*
 * Mutable holder for one sprite's settings: frame count, size, position, trajectory flags, type,
 * delay, gravity, wind and a list of behaviours. The fields not given to a constructor default to
 * 1 frame, size 1, a delay of 1000 and no gravity or wind. The two constructors differ in the
 * behaviour list: the no-argument one starts it with DEFAULT, while the full one starts it empty.
 */
package com.elrito.halloweenpartylivewallpaper;

import android.graphics.Point;

import java.util.ArrayList;

public class SpriteParameters {
    private String name;
    private int frames = 1;
    private int size = 1;
    private Point position;
    private boolean trajectoryRandom = false;
    private boolean trajectorySin = false;
    private SpriteType type;
    private int delay = 1000;
    private int gravity = 0;
    private int wind = 0;
    private ArrayList<SpriteBehavior> behaviors;

    public int getFrames() {
        return frames;
    }

    public void setFrames(int frames) {
        this.frames = frames;
    }

    /**
     * Starts with DEFAULT already in the list, so any behaviour added later comes after it.
     */
    public SpriteParameters() {
        behaviors = new ArrayList<>();
        behaviors.add(SpriteBehavior.DEFAULT);
    }

    /**
     * The behaviour list starts empty here, unlike the no-argument constructor; behaviours are
     * added with addBehavior.
     */
    public SpriteParameters(String name, int frames, int size, Point position, boolean trajectoryRandom, boolean trajectorySin, SpriteType type, int delay, int gravity, int wind) {
        this.name = name;
        this.frames = frames;
        this.size = size;
        this.position = position;
        this.trajectoryRandom = trajectoryRandom;
        this.trajectorySin = trajectorySin;
        this.type = type;
        behaviors = new ArrayList<>();
        this.delay = delay;
        this.gravity = gravity;
        this.wind = wind;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public boolean isTrajectoryRandom() {
        return trajectoryRandom;
    }

    public void setTrajectoryRandom(boolean trajectoryRandom) {
        this.trajectoryRandom = trajectoryRandom;
    }

    public SpriteType getType() {
        return type;
    }

    public void setType(SpriteType type) {
        this.type = type;
    }

    /**
     * Returns the live list itself, so changes made by a caller affect this object.
     */
    public ArrayList<SpriteBehavior> getBehaviors() {
        return behaviors;
    }

    public void addBehavior(SpriteBehavior behavior) {
        this.behaviors.add(behavior);
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getWind() {
        return wind;
    }

    public void setWind(int wind) {
        this.wind = wind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTrajectorySin() {
        return trajectorySin;
    }

    public void setTrajectorySin(boolean trajectorySin) {
        this.trajectorySin = trajectorySin;
    }
}
