/*
 * A local attachment file with its content type, plus a download status.
 */
package io.pelvilin.equation.model;

import java.nio.file.Path;

public record Attachment(Path file, String contentType) {
    public enum LocalDownloadStatus { NOT_DOWNLOADED, DOWNLOADED }
}
