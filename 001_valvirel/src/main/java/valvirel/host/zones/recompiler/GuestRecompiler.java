package valvirel.host.zones.recompiler;

public class GuestRecompiler {
}
