package app.license;

/**
 * 无 superState 的状态（EMPTY_STATE）
 */
public final class EmptySavedState extends SavedStateBase {
}
