package com.pelrano.models.messenger;

/**
 * The chat room last joined; SmackConnection only declares a field of this type.
 */
public class Conversation {
}
