package com.renlelia.qixin.servercachetransfer;

import com.loopj.android.http.ResponseHandlerInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

/**
 * Streams the file in 128 KB chunks and reports cumulative progress to the handler after each
 * chunk.
 */
public class FileUploadEntity extends FileEntity {
	/**
	 * Never reset, so a second writeTo call keeps counting from the previous total. It starts at
	 * the offset, so progress counts the bytes sent before as well.
	 */
	private long bytesWritten;
	/**
	 * Where the body starts in the file: the bytes an earlier upload already sent.
	 */
	private long offset;
	/**
	 * Captured once in the constructor, so the progress total does not follow later changes to the
	 * file.
	 */
	private long fileSize;

	private final ResponseHandlerInterface progressHandler;

	public FileUploadEntity(File file, ResponseHandlerInterface progressHandler) {
		this(file, "binary/octet-stream", progressHandler);
	}

	public FileUploadEntity(File file, ResponseHandlerInterface progressHandler, long offset) {
		this(file, progressHandler);
		this.offset = offset;
		bytesWritten = offset;
	}

	public FileUploadEntity(File file, String contentType,
			ResponseHandlerInterface progressHandler) {
		super(file, contentType);
		fileSize = file.length();

		this.progressHandler = progressHandler;
	}

	@Override
	public void writeTo(OutputStream outStream) throws IOException {
		if (outStream == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}

		FileInputStream inputStream = new FileInputStream(file);

		try {
			inputStream.skip(offset);
			// 128KB
			byte[] tmp = new byte[1024 * 128];
			int bytesRead;

			while ((bytesRead = inputStream.read(tmp)) != -1) {
				outStream.write(tmp, 0, bytesRead);

				updateProgress(bytesRead);

			}

			outStream.flush();
		} finally {
			inputStream.close();
		}
	}

	private void updateProgress(long bytes) {
		bytesWritten += bytes;
		progressHandler.sendProgressMessage(bytesWritten, fileSize);
	}
}
