/**
 * The MMAPI time base type, which MicroEmulator's media API does not have.
 */
public interface TimeBase {
}
