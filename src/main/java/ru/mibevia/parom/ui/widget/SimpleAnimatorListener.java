package ru.mibevia.parom.ui.widget;

import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener that overrides only the callbacks it needs.
 */
public abstract class SimpleAnimatorListener extends AnimatorListenerAdapter {
}
