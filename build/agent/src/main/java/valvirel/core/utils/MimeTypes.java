package valvirel.core.utils;

/**
 * File extensions (lower case, with the dot) of static web resources such as style sheets,
 * scripts, images and fonts, which a browser fetches without a form token.
 */
public final class MimeTypes {
	public static final String[] MIME_TYPES = {
		".css", ".js", ".map",
		".gif", ".jpg", ".jpeg", ".png", ".bmp", ".ico", ".svg", ".webp",
		".woff", ".woff2", ".ttf", ".otf", ".eot",
	};

	private MimeTypes() {
		throw new AgentInstantiationError();
	}
}
