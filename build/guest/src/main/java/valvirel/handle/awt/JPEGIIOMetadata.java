package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;

import valvirel.core.config.VMLog;
import valvirel.host.awt.JPEGImageReaderBackend;

/**
 * Guest view of the metadata a host JPEG reader produced. Only the standard format is offered:
 * its tree carries the pixel sizes that the reader backend reads from the host metadata.
 */
@Inaccessible
final class JPEGIIOMetadata extends IIOMetadata {

	private final JPEGImageReaderBackend backend;
	private final Object hostData;

	JPEGIIOMetadata(JPEGImageReaderBackend backend, Object hostData) {
		super(true, null, null, null, null);
		this.backend = backend;
		this.hostData = hostData;
	}

	@Override
	public boolean isReadOnly() {
		return backend.isReadOnly(hostData);
	}

	/**
	 * The Dimension node is present only when the host metadata has at least one pixel size.
	 */
	@Override
	public Node getAsTree(String formatName) {
		if (!IIOMetadataFormatImpl.standardMetadataFormatName.equals(formatName)) {
			throw new IllegalArgumentException("Unsupported format name: " + formatName);
		}
		IIOMetadataNode root = new IIOMetadataNode(formatName);
		String horizontal = backend.getAsTreeHorizontalPixelSize(hostData);
		String vertical = backend.getAsTreeVerticalPixelSize(hostData);
		if (horizontal != null || vertical != null) {
			IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
			appendValue(dimension, "HorizontalPixelSize", horizontal);
			appendValue(dimension, "VerticalPixelSize", vertical);
			root.appendChild(dimension);
		}
		return root;
	}

	private static void appendValue(IIOMetadataNode parent, String name, String value) {
		if (value != null) {
			IIOMetadataNode node = new IIOMetadataNode(name);
			node.setAttribute("value", value);
			parent.appendChild(node);
		}
	}

	@Override
	public void mergeTree(String formatName, Node root) {
		VMLog.__assert(false, "not implemented yet");
	}

	@Override
	public void reset() {
		backend.reset(hostData);
	}
}
