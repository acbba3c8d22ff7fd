package io.a.a.a.a.c;

/**
 * Marks a task the pool's queue accepts; see j.
 */
public interface b_2 {
}
