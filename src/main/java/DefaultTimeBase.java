/**
 * An empty TimeBase implementation, used as WrappedPlayer's initial time base.
 */
public class DefaultTimeBase implements TimeBase {
}
