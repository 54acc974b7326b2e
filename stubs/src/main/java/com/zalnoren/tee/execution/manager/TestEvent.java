/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tee.execution.manager;

/**
 * Something that happened while tests ran.
 */
public class TestEvent {
}
