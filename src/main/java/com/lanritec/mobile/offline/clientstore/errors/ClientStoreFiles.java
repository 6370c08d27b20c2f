/*
 * Manages a directory named ClientStore under a base path: it creates uniquely named files, saves
 * whole documents as raw or Base64-decoded text, lists, sizes, imports and removes files, and
 * writes streamed chunks at an offset. Names used to locate files in the store go through
 * resolvePath, which rejects any path whose canonical form falls outside the root. getRootPath
 * creates the root directory on demand, so most methods depend on it. writeStream turns the
 * caller's character offset into a byte offset before seeking, and reports whether a chunk was
 * read to its full length.
 */
package com.lanritec.mobile.offline.clientstore.errors;

import android.util.Base64;

import com.lanritec.mobile.offline.clientstore.transport.InterruptedStoreException;
import com.lanritec.mobile.offline.clientstore.transport.http.NetworkException;
import com.lanritec.mobile.offline.clientstore.response.BufferedChunkReader;
import com.lanritec.mobileclient.sdk.log.Logger;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ClientStoreFiles {
	/**
	 * Tag passed to each Logger call in this class.
	 */
	private static final String logTag = "com.lanritec.mobile.offline.clientstore.x.f.b";
	/**
	 * Parent directory; the store root is basePath followed by "/ClientStore/".
	 */
	private String basePath;

	public ClientStoreFiles(String clientStoreBasePath){
		this.basePath = clientStoreBasePath;
	}

	/**
	 * Logs a failed close instead of throwing, so a close inside a finally block cannot replace an
	 * exception already on its way out.
	 */
	private void closeQuietly(RandomAccessFile randomAccessFile, String fileReferenceId) {
		if (null != randomAccessFile) {
			try {
				randomAccessFile.close();
			} catch (IOException e) {
				Logger.error(logTag, "Could not close file referenced by: " + fileReferenceId
						+ ", Exception: " + e);
			}
		}
	}

	/**
	 * Maps an offset in Base64 characters to an offset in decoded bytes, since every 4 characters
	 * decode to 3 bytes: 8 becomes 6, 0 stays 0. An offset of 10 is rejected, and -4 passes the
	 * divisibility test but fails the sign test.
	 */
	private long toDecodedOffset(long encodedOffset) throws StoreException {
		// 4 characters need to be in every chunk. (4*6 = 24 = 3 bytes)
		if(encodedOffset % 4 != 0) {
			throw new StoreException("Offset " + encodedOffset + " is not divisible by four");
		}
		if(encodedOffset < 0) {
			throw new StoreException("Offset " + encodedOffset + " need to be greater than zero.");
		}
		return 3 * (encodedOffset/4);
	}

	/**
	 * Reads the first charOffset characters of the file as UTF-8 and sums their encoded byte
	 * lengths. For a file starting "éa", an offset of 2 gives 3 bytes. A non-positive offset
	 * returns 0 without opening the file, and a file shorter than the offset yields its whole byte
	 * length.
	 */
	private long charOffsetToByteOffset(File file, long charOffset) throws StoreException {
		if (charOffset <= 0) {
			return 0;
		}
		try (BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			long resultByteOffset = 0;
			int buffSize = 1024;
			char[] cbuf = new char[buffSize];
			int rc, currentBufferSize;

			// Each read is capped at the characters still wanted, so the reader never consumes
			// text past the requested offset.
			currentBufferSize = (int) Math.min(charOffset, buffSize);

			while (charOffset > 0) {
				rc = bufferedReader.read(cbuf, 0, currentBufferSize);
				if (rc == -1) {
					break;
				}
				resultByteOffset += String.valueOf(cbuf, 0, rc).getBytes(StandardCharsets.UTF_8).length;
				charOffset -= rc;
				currentBufferSize = (int) Math.min(charOffset, buffSize);
			}

			return resultByteOffset;

		} catch (IOException e) {
			throw new StoreException("Can't convert characters offset to bytes offset for file: " + file.getName(), e);
		}
	}

	/**
	 * Copies the source from position 0 to its size; opening dst with FileOutputStream creates it
	 * or truncates it first. Any failure is wrapped in a StoreException.
	 */
	private void copyFile(File src, File dst) throws StoreException {
		try (FileChannel inChannel = new FileInputStream(src).getChannel();
			 FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} catch (Exception e) {
			throw new StoreException(
					"Could not copy file: " + src.getPath() + " to " + dst.getPath(), e);
		}
	}

	/**
	 * Creates the directory and any missing parents.
	 */
	private void ensureDirectory(File file) {
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Creates the file only when absent; an existing file keeps its content.
	 */
	private void ensureFile(File file) throws IOException {
		if (!file.exists()) {
			file.createNewFile();
		}
	}

	private File createFile(String path) throws StoreException {
		File file = new File(path);
		try {
			ensureFile(file);
		} catch (IOException e) {
			throw new StoreException("Could not create new file entry.", e);
		}

		return file;
	}

	@SneakyThrows
	private String resolvePath(String fileName) {
		String rootPath = getRootPath();
		String path = rootPath + fileName;
		String canonicalRoot = new File(rootPath).getCanonicalPath();
		String canonicalPath = new File(path).getCanonicalPath();
		if (!canonicalPath.startsWith(canonicalRoot + File.separator)) {
			throw new StoreException("File reference " + fileName + " resolves outside of the client store.");
		}
		return path;
	}

	/**
	 * Checks run in order: directory, existence, then write permission. The file must already
	 * exist, for example from createReferencedFile.
	 */
	private File getWritableFile(String path) throws StoreException {
		File file = new File(path);

		if (file.isDirectory()) {
			throw new StoreException("Trying to write to file at path " + path + " which is directory.");
		}
		if (!file.exists()) {
			throw new StoreException("File " + path + " does not exist.");
		}
		if (!file.canWrite()) {
			throw new StoreException("Trying to write to file at path " + path + " which is not writable.");
		}

		return file;
	}

	/**
	 * Reads the interrupt flag without clearing it.
	 */
	private void checkInterrupted() throws InterruptedException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException("Interrupted transfer.");
		}
	}

	/**
	 * Never throws; whether the file was deleted is only logged.
	 */
	private void deleteFile(File file) {
		String operation = "File " + file.getPath();
		if (file.exists()) {
			if (file.delete()) {
				Logger.info(logTag, operation + " was deleted.");
			} else {
				Logger.info(logTag, operation + " was not deleted.");
			}
		} else {
			Logger.info(logTag, operation + " does not exist.");
		}
	}

	/**
	 * Copies a file of the same name from the fixed /sdcard/ directory into the store when the
	 * source exists. Only the destination goes through resolvePath, and failures are logged rather
	 * than thrown.
	 */
	public void copyFromSdcard(String fileName) {
		File sdcardFile = new File("/sdcard/"+fileName);
		try{
			File clientFile = new File(resolvePath(fileName));
			if(sdcardFile.exists()){
				copyFile(sdcardFile,clientFile);
			}
		}
		catch (StoreException e) {
			Logger.error(logTag,fileName+" was not created in ClientStore for Tests !!!");
		}
	}

	/**
	 * Draws random UUIDs until no file in the root has the same name before its first dot.
	 * "abc.pdf" is compared as "abc", so an id stays unique whatever extension it later carries.
	 */
	public String newFileId(String extension) {
		String fileReferenceId;
		boolean identifierInUse;
		do {
			fileReferenceId = java.util.UUID.randomUUID().toString();
			identifierInUse = false;
			for (File attachment : new File(getRootPath()).listFiles()) {
				String fileName = attachment.getName();
				int dot = fileName.indexOf('.');
				int length = (dot == -1) ? fileName.length() : dot;
				if (fileName.substring(0, length).equals(fileReferenceId)) {
					identifierInUse = true;
					break;
				}
			}
		} while (identifierInUse);
		return (extension == null) ? fileReferenceId : fileReferenceId + "." + extension;
	}

	/**
	 * Creates an empty file and returns its name, including any extension, which callers later
	 * pass to getFile or writeStream.
	 */
	public String createReferencedFile(String extension) throws StoreException {
		String fileReferenceId = newFileId(extension);
		try {
			ensureFile(getFile(fileReferenceId));
		} catch (IOException e) {
			throw new StoreException("Could not create new file entry.", e);
		}
		return fileReferenceId;
	}

	/**
	 * The id is URL-encoded before resolving, so "a/b" becomes "a%2Fb" and stays a single file in
	 * the root. If that file already exists it is returned as is and fileContent is not written.
	 */
	@SneakyThrows
	public File saveDocument(String fileReferenceId, Boolean isDocumentBase64, String fileContent) {
		String path;
		try {
			path = resolvePath(URLEncoder.encode(fileReferenceId, StandardCharsets.UTF_8.name()));
		} catch (UnsupportedEncodingException e) {
			throw new StoreException(String.format("Can't encode fileReferenceId '%s' using %s charset encoding.",
					fileReferenceId, StandardCharsets.UTF_8.name()), e);
		}

		File file = new File(path);
		if (file.exists())
			return file;

		file = createFile(path);
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			if (isDocumentBase64)
				raf.write(Base64.decode(fileContent.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
			else
				raf.write(fileContent.getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			throw new StoreException("Saving virtual document file failed: " + ex.toString(), ex);
		}

		return file;
	}

	/**
	 * Returns bare file names, not paths.
	 */
	public List<String> listFiles() {
		String rootPath = getRootPath();
		File[] files = new File(rootPath).listFiles();
		List<String> list = new ArrayList<String>();
		for (File file : files) {
			list.add(file.getName());
		}

		return list;
	}

	/**
	 * The trailing slash lets resolvePath append a name directly. The directory is created on any
	 * call that finds it missing.
	 */
	@SneakyThrows
	public String getRootPath() {
		String path = null;
		try {
			path = basePath + "/ClientStore/";
			ensureDirectory(new File(path));
		} catch (Exception e) {
			throw new StoreException("Could not create root path: " + path);
		}
		return path;
	}

	/**
	 * Unlike saveDocument and removeFile, the id is resolved as given, without URL-encoding.
	 */
	public File getFile(String fileReferenceId) throws StoreException {
		if (fileReferenceId == null) {
			throw new StoreException("Cannot get file referenced by: null");
		}
		return new File(resolvePath(fileReferenceId));
	}

	/**
	 * Returns the size in bytes, throwing for a missing file or a directory.
	 */
	@SneakyThrows
	public long getFileSize(String fileReferenceId) {
		File file = getFile(fileReferenceId);
		if (!file.exists()) {
			throw new StoreException(String.format("File %s does not exist", file.getAbsolutePath()));
		}
		if (file.isDirectory()) {
			throw new StoreException(String.format("File %s is a directory", file.getAbsolutePath()));
		}
		return file.length();
	}

	/**
	 * A null id passes through as null; any other id must name an existing file.
	 */
	public String toClientStoreUrl(String fileRefenceId) throws StoreException {
		if (fileRefenceId == null) {
			return null;
		}
		if (!(new File(resolvePath(fileRefenceId))).exists()) {
			throw new StoreException("Could not localize referenced file.");
		}

		return "clientstore://" + fileRefenceId;
	}

	/**
	 * Returns the length in the units the caller counts in. For Base64 it is ceil(bytes / 3) * 4,
	 * so a 10-byte file gives 16 characters.
	 */
	@SneakyThrows
	public int getFileLength(String filePath, boolean isBase64) {
		int fileLength;
		File file = getFile(filePath);
		if (!file.exists())
			throw new StoreException("Could not find file referenced by: " + filePath);
		if (isBase64) {
			// encoding of 3 bytes results in 4 characters
			fileLength = (int) Math.ceil(file.length() / 3.0) * 4;
		} else {
			// Counts UTF-16 characters produced by the UTF-8 decoder, so a 3-byte UTF-8 character
			// counts once.
			try (BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				int buffSize = 1024;
				char[] cbuf = new char[buffSize];
				fileLength = 0;
				while (true) {
					int charsRead = bufferedReader.read(cbuf, 0, buffSize);
					if (charsRead == -1)
						break;
					fileLength += charsRead;
				}
			} catch (IOException e) {
				throw new StoreException("Can't count characters in file referenced by: " + filePath, e);
			}
		}
		return fileLength;
	}


	/**
	 * Copies the file into the store, then deletes the source; a failed delete is only logged, so
	 * the source may remain.
	 */
	public void importFile(File transferedFile, String fileId) throws StoreException {
		if (!transferedFile.exists()) {
			throw new StoreException("File to be copied does not exist: " + transferedFile.getPath());
		}

		File pegaMobileFile = getFile(fileId);
		copyFile(transferedFile, pegaMobileFile);
		deleteFile(transferedFile);
	}

	public void removeAllFiles() {
		removeFiles(listFiles());
	}

	/**
	 * Encodes the id the same way saveDocument does, so both map it to the same file; a missing
	 * file is only logged.
	 */
	public void removeFile(String fileReferenceId) throws StoreException {
		try {
			File file = getFile(URLEncoder.encode(fileReferenceId, StandardCharsets.UTF_8.name()));
			deleteFile(file);
		} catch (UnsupportedEncodingException e) {
			throw new StoreException(String.format("Can't encode fileReferenceId '%s' using %s charset encoding.",
					fileReferenceId, StandardCharsets.UTF_8.name()), e);
		}
	}

	/**
	 * Null or empty input does nothing; each failure is logged and the loop goes on to the next
	 * id.
	 */
	public void removeFiles(Collection<String> dereferenceLog) {
		if (dereferenceLog == null || dereferenceLog.isEmpty()) {
			return;
		}
		for (String fileReferenceId : dereferenceLog) {
			try {
				removeFile(fileReferenceId);
			} catch (StoreException e) {
				Logger.warning(logTag, "Could not remove file referenced by: " + fileReferenceId, e);
			}
		}
	}

	/**
	 * Reads chunkLength characters from the reader in sub-buffers and writes them starting at the
	 * converted byte offset, without truncating the file. Returns true when the whole chunk
	 * arrived, and false when a read came back short while the reader had not failed. With
	 * chunkLength 20000 the reads ask for 8192, 8192, then 3616 characters.
	 */
	public boolean writeStream(String fileReferenceId, BufferedChunkReader bufferedChunkReader, int chunkLength,
							   long offset, boolean isBase64) throws InterruptedStoreException, NetworkException, StoreException {
		File fileAttachment = getWritableFile(resolvePath(fileReferenceId));
		if(isBase64){
			offset = toDecodedOffset(offset);
		}else {
			// in case of charset encoding, client passes offset as number of charcaters, clientstore expects byte offset
			offset = charOffsetToByteOffset(fileAttachment, offset);
		}

		// An offset equal to the file length appends. A Base64 offset of 8 becomes 6 bytes, which
		// a 4-byte file rejects.
		if (offset > fileAttachment.length()) {
			throw new StoreException("Offset cannot exceed size of file. Offset: " + offset +
					", size of file: " + fileAttachment.length());
		}

		RandomAccessFile out = null;
		// Stays true only if the loop ends by reaching chunkLength.
		boolean isLastChunk = true;

		try {
			out = new RandomAccessFile(fileAttachment, "rw");
			out.seek(offset);

			// 8192 is a multiple of 4, so each full Base64 sub-buffer holds whole 4-character
			// groups and decodes on its own.
			final int SUB_BUFFER_SIZE = 8192;
			int bytesWritten = 0;
			String data;
			int writeBufferSize = SUB_BUFFER_SIZE;
			while (bytesWritten < chunkLength) {
				// Interruption and reader failure are checked before every read, so a stalled
				// transfer stops between sub-buffers.
				checkInterrupted();
				if (bufferedChunkReader.hasFailed()) {
					throw new NetworkException("Connection broken.");
				}

				// The last sub-buffer shrinks to the remainder, so no more than chunkLength
				// characters are requested.
				writeBufferSize = chunkLength - bytesWritten < SUB_BUFFER_SIZE ? chunkLength
						- bytesWritten : SUB_BUFFER_SIZE;
				data = bufferedChunkReader.readChars(writeBufferSize);

				// a short base64 read is cut back to whole 4-character groups before decoding
				if (data.length() < writeBufferSize && isBase64) {
					// For a 10-character short read, 2 characters are dropped and 8 decode to 6
					// bytes; the dropped characters are never written.
					int mod4 = data.length() % 4;
					if (mod4 != 0) {
						data = data.substring(0, data.length() - mod4);
					}
				}

				if (isBase64) {
					out.write(Base64.decode(data.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
				} else {
					out.write(data.getBytes(StandardCharsets.UTF_8));
				}


				// A short read ends the loop. If the reader has failed by then, it becomes a
				// NetworkException rather than a partial success.
				if (data.length() >= writeBufferSize) {
					bytesWritten += writeBufferSize;
				} else {
					if (bufferedChunkReader.hasFailed()) {
						throw new NetworkException("Connection broken.");
					} else {
						isLastChunk = false;
						break;
					}
				}
			}

		} catch (IOException ex) {
			throw new StoreException("Saving file failed: " + ex.toString(), ex);
		} catch (InterruptedException e) {
			throw new InterruptedStoreException(e);
		} finally {
			// Runs on every exit path, including the exceptions thrown above.
			closeQuietly(out, fileReferenceId);
		}
		return isLastChunk;
	}
}
