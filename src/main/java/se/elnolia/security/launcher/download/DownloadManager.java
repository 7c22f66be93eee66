package se.elnolia.security.launcher.download;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

import javax.net.ssl.SSLHandshakeException;

import se.elnolia.security.launcher.util.EmasUtilities;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.utils.EmLogger;

/**
 * Manages downloads from a remote server to a local file or a string.
 *
 */
public class DownloadManager {
    /**
     * The logging support.
     */
    private static final EmLogger LOG = EmLogger.LAUNCHER;
    
    /**
     * Timeout when trying to connect to urls.
     */
    private int socketTimeout;
    
    /**
     * The maximum number of retries when a socketTimeoutException occurs.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Constructor. Sets the socket timeout
     * read from configuration.
     */
    public DownloadManager() {
        PropertyManager properties = PropertyManager.getInstance(getClass().getClassLoader());
        // Used as both the connect and the read timeout, in milliseconds; the default of 20000 is
        // 20 seconds.
        socketTimeout = properties.getInt("se.elnolia.security.launcher.connecttimeout", true, 20000);
     
    }

    /**
     * Download a file from a remote directory.
     *
     * @param remoteFile URL of the remote file.
     * @param localFile The target local file.
     * @param listener A listener that receives change events.
     * @throws DownloadException If anything fails.
     * @throws SocketTimeoutException if timeout occurs when trying to connect.
     * @throws IOException If a serious I/O exception occurs, closing the stream
     * fails for whatever reason or a socket timeout occurs on read.
     */
    public void downloadToFile(URL remoteFile, File localFile, DownloadListener listener)
        throws DownloadException, SocketTimeoutException, IOException {
        // A new param for each call, so the retry count starts at zero for every public download.
        DownloadRelativeParam param = new DownloadRelativeParam(0, false);
        downloadToFileWithRetry(remoteFile, localFile, listener, param);
    }
    
    /**
     * Calls itself again on SocketTimeoutException up to MAX_RETRY_COUNT times, so one download
     * makes at most four attempts. The retry runs inside the catch, before this attempt's finally.
     * Each attempt reopens localFile from the start, truncating what the earlier one wrote.
     */
    private void downloadToFileWithRetry(URL remoteFile, File localFile, DownloadListener listener, DownloadRelativeParam param)
        throws DownloadException, SocketTimeoutException, IOException {

        LOG.fine("downloadToFile retry param : " + param + ", localfile size : " + localFile.length());
        InputStream in = null;
        FileOutputStream fos = null;
        // False only while a buffer is being written, so the error message can tell a local write
        // failure from a remote read failure.
        boolean willDoReadOperation = true;
        int totalLength;
        FileChannel fileChannel = null;
        URLConnection urlConnection = null;
        long lastModified = -1;
        int port = remoteFile.getPort();
        boolean failed = false;

        String remoteFileName = remoteFile.toExternalForm();
        String path = remoteFile.getPath();
        ReadableByteChannel inRbs = null;
        
        int count = param.retryCount;
        try {
            ConnectReturn ret = doConnect(remoteFile, listener);
            
            urlConnection = ret.urlConnection;
            lastModified = ret.lastModified;
            
            in = urlConnection.getInputStream();
            // -1 when the length is unknown or above Integer.MAX_VALUE; the listener receives it
            // unchanged.
            totalLength = urlConnection.getContentLength();

            fos = new FileOutputStream(localFile);
            inRbs = Channels.newChannel(in);
            ByteBuffer bb = ByteBuffer.allocate(32768);
            fileChannel = fos.getChannel();
            int progress = 0;
            int read = 0;
            // A read may return 0; only -1 ends the loop.
            while ((read = inRbs.read( bb )) >= 0) {
                bb.flip();
                willDoReadOperation = false;
                fileChannel.write( bb );
                bb.clear();
                willDoReadOperation = true;
                progress += read;
                listener.downloading(remoteFile.getFile(), progress, totalLength);
            }
        } catch (DownloadException e) {
            failed = true;
            throw e;
        } catch (IOException e) {
        	failed = true;
            // Marks the local file for deletion in the finally block; a later successful retry
            // resets it to false.
            param.isFailedFinal = true;
            String message;
            if (!willDoReadOperation) {
                message = "Failed to write data to " + localFile.getAbsolutePath() +
                    " during download from " + remoteFileName;
            } else {
                message = "Failed reading data from " + remoteFileName + " during download to " +
                    localFile.getAbsolutePath();
            }
            LOG.severe(message + ", e : " + e);
            LOG.severe(e.getStackTrace() + ",", e);
            
            // A FileNotFoundException with a connection set came from getInputStream or from
            // opening the local file, so the listener still has to be told.
            if (e instanceof FileNotFoundException && urlConnection == null) {
                // doConnect has already told the listener that the file is not on the server
            } else if(listener instanceof DownloadFeedbackListener) {
                ((DownloadFeedbackListener) listener).downloadFailed(
                        path.substring(path.lastIndexOf("/")+1), 
                        remoteFile.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""));
            } else {
                listener.downloadFailed(path.substring(path.lastIndexOf("/")+1));
            }
            // Covers both read timeouts and connect timeouts, which doConnect rewraps as
            // SocketTimeoutException. Each timed-out attempt reports downloadFailed before
            // retrying.
            if (e instanceof SocketTimeoutException) {
                    //retry for 3 times
                if (param.retryCount < MAX_RETRY_COUNT) {
                    param.retryCount++;
                    downloadToFileWithRetry(remoteFile, localFile, listener, param);
                    // Returns without this frame's setLastModified; the successful inner attempt
                    // has already done it.
                    return;
                } else {
                    LOG.severe("It already has retried the max times.");
                }
            }
            
            
            throw new DownloadException(message, e);
        } finally {
        	LOG.fine("in final code, current cnt : " + count
        			+ ", current failed : " + failed + ", fos : " + fos);
        	
            // Only the attempt that completed reports finished; an outer attempt that retried
            // keeps failed set.
            if (!failed) {
                if(listener instanceof DownloadFeedbackListener) {
                    ((DownloadFeedbackListener) listener).finished(
                            path.substring(path.lastIndexOf("/")+1), 
                            remoteFile.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""));
                } else {
                    listener.finished(path.substring(path.lastIndexOf("/")+1));
                }
                param.isFailedFinal = false;
            }
            
            // Each channel close clears in, so the stream is closed directly only when no channel
            // was created.
            if(fileChannel != null) {
                try {
                    fileChannel.close();
                } catch (IOException ioe) {
                    LOG.warning("Failed to close fileChannel.");
                } finally {
                    in = null;
                }
            }
            //close ReadableByteChannel
            if(inRbs != null) {
                try {
                    inRbs.close();
                } catch (IOException ioe) {
                    LOG.warning("Failed to close ReadableByteChannel.");
                } finally {
                    in = null;
                }
            }
            
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    LOG.warning("Failed to close inputstream.");
                } finally {
                    in = null;
                }
            }
            
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    LOG.warning("Failed to close outputstream.");
                } finally {
                    try {
                        // Deletion runs only when fos was opened, and only for a failure not
                        // followed by a successful retry. After a failed retry the inner frame
                        // deletes the file and the outer one finds none.
                        if (param.isFailedFinal && localFile.exists()) {
                            LOG.info("Will remove the incomplete file " + localFile.getAbsolutePath());
                            boolean deleteOk = localFile.delete();
                            if (!deleteOk) {
                                LOG.warning("Could not remove the incomplete file " + localFile.getAbsolutePath() + ". You should try to remove it manually.");
                            }
                        }
                    } catch (SecurityException e) {
                        LOG.warning("Failed to remove the incomplete file " + localFile.getAbsolutePath() + ". You should try to remove it manually.");
                    }
                    fos = null;
                }
            }
            LOG.fine("in final code, localfile size : " + localFile.length()
        			+ " when downloadToFile, isFailedFinal : " + param.isFailedFinal);
        }
        // Reached only on success. Skipped when lastModified is -1 (not HTTP) or 0 (no
        // Last-Modified header).
        if (lastModified > 0 && localFile.isFile() && !localFile.setLastModified(lastModified)) {
            LOG.warning("Failed to set last modified of " + localFile);
        }
    }

    /**
     * Download a file from a remote directory and return it as a string. Used
     * for downloading small xml files, packet sizes will be small and the entity will be
     * fully downloaded as soon as this
     * method returns, hence reading and closing will be done within the same try/finally 
     * which will also make the method exit with an Exception if anything really strange 
     * happens. As this is actually an IO operation we might need to consider some sort
     * of commit/rollback flag in case of downloading+converting instead of doing
     * everything internally here.
     *
     * @param remoteFile URL of the remote file.
     * @return Content of the respons.
     * @throws SSLHandshakeException If the handshake between EM and the remote system has failed
     * @throws DownloadException If anything fails.
     * @throws SocketTimeoutException if timeout occurs when trying to connect.
     * @throws IOException If a serious I/O exception occurs, closing the stream
     * fails for whatever reason or a socket timeout occurs on read.
     */
    public String downloadToString(URL remoteFile, DownloadListener listener)
        throws DownloadException, SocketTimeoutException, IOException {

        InputStream in = null;
        URLConnection urlConnection = null;
        boolean failed = false;
        int totalLength;
        String remoteFileName = remoteFile.toExternalForm();
        // The whole external form, so the name given to the listener is everything after the last
        // '/', including any query string.
        String path = remoteFile.toExternalForm();
        ReadableByteChannel inRbs = null;
        StringBuffer strBuffCont = null;
        try {
            // Use local class and client of download to separate
            // any socket and ssl problems from parsing problems.
            ConnectReturn ret = doConnect(remoteFile, listener);
            
            urlConnection = ret.urlConnection;
            
            in = urlConnection.getInputStream();
            totalLength = urlConnection.getContentLength();
            // The decoder keeps state across reads. Say the buffer ends with two bytes of a
            // three-byte UTF-8 character. Those bytes stay undecoded, compact moves them to the
            // start, and the next read appends the third byte after them.
            ByteBuffer bb = ByteBuffer.allocate(4096);
            Charset charset = Charset.forName("UTF-8");
            CharsetDecoder decoder = charset.newDecoder();
            CharBuffer charBuffer = null;
            inRbs = Channels.newChannel(in);
            strBuffCont = new StringBuffer();
            int progress = 0;
            int read = 0;
            while((read = inRbs.read( bb )) >= 0) {
                bb.flip();
                // UTF-8 never gives more chars than bytes, so with this size a decode never
                // overflows.
                charBuffer = CharBuffer.allocate(bb.remaining());
                // Incomplete multi-byte sequences stay in the buffer for the next read
                CoderResult result = decoder.decode(bb, charBuffer, false);
                if (result.isError()) {
                    // Malformed UTF-8 throws a CharacterCodingException, an IOException, so it is
                    // reported as a failed download.
                    result.throwException();
                }
                charBuffer.flip();
                strBuffCont.append(charBuffer.toString());
                bb.compact();
                progress += read;
                listener.downloading(remoteFile.getFile(), progress, totalLength);
            }
            bb.flip();
            charBuffer = CharBuffer.allocate(bb.remaining());
            // Bytes still left here are an incomplete character, so with end of input they give an
            // error. The chars of this final call are not used.
            CoderResult endResult = decoder.decode(bb, charBuffer, true);
            if (endResult.isError()) {
                endResult.throwException();
            }
            return strBuffCont.toString();
        } catch (IOException e) {
            failed = true;
            // Handshake failures pass unwrapped and without telling the listener, so callers can
            // catch them by type.
            if (e instanceof SSLHandshakeException) {
                throw e;
            }
            String message = "Failed reading data from " + remoteFileName;
            LOG.severe(message);
            
            if (e instanceof FileNotFoundException && urlConnection == null) {
                // doConnect has already told the listener that the file is not on the server
            } else if(listener instanceof DownloadFeedbackListener) {
                ((DownloadFeedbackListener) listener).downloadFailed(
                        path.substring(path.lastIndexOf("/")+1),
                        remoteFile.getHost() + (remoteFile.getPort() != -1 ? ":" + String.valueOf(remoteFile.getPort()) : ""));
            } else {
                listener.downloadFailed(path.substring(path.lastIndexOf("/")+1));
            }
            
            throw new DownloadException(message, e);
        } catch (Exception e) {
            failed = true;
            throw new DownloadException(e.getMessage(), e);
        } finally {
            // On success, finished is reported after the return value is built but before the
            // stream is closed.
            if (!failed) {
            	
                if(listener instanceof DownloadFeedbackListener) {
                    ((DownloadFeedbackListener) listener).finished(
                            path.substring(path.lastIndexOf("/")+1), 
                            remoteFile.getHost() + (remoteFile.getPort() != -1 ? ":" + String.valueOf(remoteFile.getPort()) : ""));
                } else {
                    listener.finished(path.substring(path.lastIndexOf("/")+1));
                }
            }
            
            try {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                        LOG.warning("Failed to close inputstream.");
                    }              
                }
            } finally {
                in = null;
            }
        }
    }
    
    /**
     * Implements retry algorithm for connection.
     *
     * @param remoteFile URL of the remote file.
     * @return the connected connection object
     * @throws SocketTimeoutException if Timeouts occurs when trying to connect
     * @throws SSLHandshakeException if SSL hand shake was not successful
     * @throws IOException if prolems with the connection occur
     * @throws FileNotFoundException if target file does not exists
     * @throws DownloadException in case that the http request does not receive desired result
     */
    private ConnectReturn doConnect(URL remoteFile, DownloadListener listener) throws 
        SocketTimeoutException, SSLHandshakeException, IOException, 
        FileNotFoundException, DownloadException {
        LOG.fine("Opening connection to url: " + remoteFile.toExternalForm());
        URLConnection urlConnection = remoteFile.openConnection();
        ConnectReturn ret = new ConnectReturn(urlConnection, -1);

        EmasUtilities.getInstance().enableNECertificateValidation( urlConnection );
        // Timeouts and caching must be set before connect() below.
        urlConnection.setConnectTimeout(socketTimeout);
        urlConnection.setUseCaches(false);
        urlConnection.setReadTimeout(socketTimeout);

        String path = remoteFile.getFile();
        int port = remoteFile.getPort();
        
        // The catch order matters: timeouts and handshake failures are IOExceptions too, so they
        // must be handled before the general case.
        try {
        	if( listener instanceof DownloadFeedbackListener ) {
        		((DownloadFeedbackListener) listener).connecting(
        				remoteFile.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""),
        				path.substring(path.lastIndexOf("/")+1));
        	}
        	
            LOG.fine("Doing urlConnection.connect()"
             + "...timeout : " + urlConnection.getReadTimeout()  + "ms.");
            urlConnection.connect();
            LOG.fine("Done urlConnection.connect()");
        } catch (SocketTimeoutException e) {
            throw createWrappedSocketTimeoutException(remoteFile, e);
        } catch (SSLHandshakeException e) {
            LOG.warning("Failed to connect to: " + urlConnection.getURL().toExternalForm(), e);
            Throwable cause = e.getCause();
            // Only a handshake cut short by end of stream gets the single retry. Any other
            // handshake failure propagates unwrapped.
            if(cause instanceof EOFException) {
                retryConnect(urlConnection, e);
            } else {
                throw e;
            }
        } catch (java.net.SocketException e) {
            // Any other socket error also gets one retry.
            retryConnect(urlConnection, e);        	
        } catch (IOException e) {
            throw createWrappedIOException(urlConnection, e);
        }

        // Non-HTTP URLs skip the status check, and their lastModified stays -1.
        if(urlConnection instanceof HttpURLConnection) {
            HttpURLConnection httpURLConnection = (HttpURLConnection)urlConnection;
            ret.lastModified = httpURLConnection.getLastModified();
            int responseCode = httpURLConnection.getResponseCode();
            // Every code other than 200 fails, and the listener is told here. Callers therefore
            // skip it when a FileNotFoundException arrives with no connection. 404 becomes
            // FileNotFoundException and the rest DownloadException.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if(listener instanceof DownloadFeedbackListener) {
                    ((DownloadFeedbackListener) listener).downloadFailed(
                            path.substring(path.lastIndexOf("/")+1),
                            remoteFile.getHost() + (port != -1 ? ":" + String.valueOf(port) : ""));
                } else {
                    listener.downloadFailed(path.substring(path.lastIndexOf("/")+1));
                }
                LOG.fine("HTTP Code: " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new FileNotFoundException("File " + remoteFile.toExternalForm() + " not found on server");
                } else {
                    throw new DownloadException("Failed to download "
                        + remoteFile.toExternalForm() + ". HTTP Code: " + responseCode);
                }
            }
        }
        return ret;
    }
    
    /**
     * @param remoteFile
     * @return stream of the remote content
     * @throws DownloadException if any problem occurs when trying to connect and retrieve a Stream
     */
    public InputStream downloadToInputStream(URL remoteFile) throws DownloadException {
        // No timeouts, status check or listener here; the caller owns the stream and must close
        // it.
        try {
            URLConnection connection = remoteFile.openConnection();
            EmasUtilities.getInstance().enableNECertificateValidation(connection);
            return connection.getInputStream();
        } catch (IOException e) {
            throw new DownloadException("Could not download: " + remoteFile.toExternalForm(), e);
        }
    }

    /**
     * Create an easier to read exception for TIMEOUT exception, including the node
     * @param remoteFile the file that was not possible to download
     * @param e the exception causing this problem.
     * @return the wrapped exception
     */
    private SocketTimeoutException createWrappedSocketTimeoutException(URL remoteFile, SocketTimeoutException e) {
        LOG.warning("Could not connect (timeout) to: " + remoteFile.getHost());
        int port =remoteFile.getPort();
        SocketTimeoutException resentExc = new SocketTimeoutException("Could not connect (timeout) to node " +
            remoteFile.getHost() + (port != -1 ? ":" + String.valueOf(port) : "") + " to download " + remoteFile.getPath());
        // Keeps the original stack and cause, while the message names host, port and path for the
        // user.
        resentExc.setStackTrace(e.getStackTrace());
        resentExc.initCause(e);
        return resentExc;
    }

    /**
     * Retry the connect once before throwing exception in case that a temporary IOException
     * occurred.
     * @param urlConnection
     * @param originalException
     * @throws SocketTimeoutException
     * @throws SocketException
     * @throws IOException
     */
    private void retryConnect(URLConnection urlConnection, IOException originalException)
        throws SocketTimeoutException, SocketException, IOException {
        // Connects once more on the same connection object. A handshake failure on this try
        // rethrows the first exception. Any other IOException is wrapped around the first
        // exception, not the new one.
        try {
            urlConnection.connect();
        } catch (SocketTimeoutException ex) {
            throw createWrappedSocketTimeoutException(urlConnection.getURL(), ex);
        } catch (SSLHandshakeException ex) {
            LOG.warning("Failed to connect to: " + urlConnection.getURL().toExternalForm(), ex);
            throw originalException;
        } catch (IOException ex) {
            throw createWrappedIOException(urlConnection, originalException);
        }
    }
    
    /**
     * Wraps a normal IOException so that it becomes more readable in the GUI.
     * 
     * @param urlConnection
     * @param originalException
     * @return the wrapped exception
     */
    private IOException createWrappedIOException(URLConnection urlConnection, Exception originalException) {
        LOG.warning("Failed to connect to: " + urlConnection.getURL().toExternalForm(), originalException);
        IOException resentExc = new IOException("Could not download " + urlConnection.getURL().toExternalForm());
        resentExc.setStackTrace(originalException.getStackTrace());
        resentExc.initCause(originalException);
        return resentExc;
    }
    
    /**
     * Inner class that is only there for transporting 2 params between
     * the download methods and doConnect.
     *
     */
    private class ConnectReturn {
        /**
         * -1 unless the URL is HTTP; HttpURLConnection gives 0 when the header is missing.
         */
        long lastModified;
        URLConnection urlConnection; 

        private ConnectReturn(URLConnection urlConnection, long lastModified) {
            this.urlConnection = urlConnection;
            this.lastModified = lastModified;
        }
    }
    
    /**
     * Inner class that is only there for transporting retry info between 
     * downloadToFile and downloadToFileWithRetry.
     *
     */
    private class DownloadRelativeParam {
        
        /**
         * Number of retries already made, shared by every recursive attempt of one download.
         */
        int retryCount;
        boolean isFailedFinal;
        
        private DownloadRelativeParam(int retryCount, boolean isFailedFinal) {
            this.retryCount = retryCount;
            this.isFailedFinal = isFailedFinal;
        }
        
        @Override
        public String toString() {
            return "[retryCount : " + retryCount + ", isFailedFinal : " + isFailedFinal + "]";
        }
        
    }
}
