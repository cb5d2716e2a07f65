/*
 * Reports a sent or received file transfer. handleEvent reads the file category, a numeric status
 * and a direction flag, maps them to a FileTransferType and an AnalyticsResult, then picks the
 * send or receive helper. The transfer method is always reported as IBB.
 */
package net.java.dalvinix.communicator.msw.impl.insights.handlers;

import com.metaswitch.maxanalytics.event.AnalyticsResult;
import com.metaswitch.maxanalytics.event.FileTransferFailureReason;
import com.metaswitch.maxanalytics.event.FileTransferMethod;
import com.metaswitch.maxanalytics.event.FileTransferType;
import com.metaswitch.maxanalytics.event.ImKt;

import java.util.Map;

import net.java.dalvinix.communicator.msw.impl.insights.InsightsServiceImpl;
import net.java.dalvinix.communicator.service.insights.parameters.JabberParameterInfo;

public class UserFileTransferHandler implements InsightsEventHandler {
    @Override
    public void handleEvent(InsightsServiceImpl insightsService, Map<String, Object> parameterInfoObjectsMap) {
        String mimeType = (String) parameterInfoObjectsMap.get(JabberParameterInfo.FILE_MIME_TYPE.name());
        // A missing status or direction entry throws NullPointerException on unboxing, before any
        // mapping runs.
        int status = (int) parameterInfoObjectsMap.get(JabberParameterInfo.FILE_TRANSFER_STATUS.name());
        boolean isOutgoing = (boolean) parameterInfoObjectsMap.get(JabberParameterInfo.FILE_TRANSFER_DIRECTION.name());

        FileTransferType transferType;
        // The category must match "Image", "Video" or "Document" exactly, with the same case. Any
        // other string throws IllegalStateException, so nothing is logged, and a null string
        // throws NullPointerException.
        switch (mimeType) {
            case "Image":
                transferType = FileTransferType.IMAGE;
                break;
            case "Video":
                transferType = FileTransferType.VIDEO;
                break;
            case "Document":
                transferType = FileTransferType.DOCUMENT;
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + mimeType);
        }

        // Map the file transfer status code to an analytics result
        AnalyticsResult result;
        // 0 gives success, 1 a CANCELLED failure and 3 a REJECTED failure. Every other code
        // becomes FailureUnknown rather than an exception; a status of 2, for example, is reported
        // as FailureUnknown.
        switch (status) {
            case 0:
                result = AnalyticsResult.Success.INSTANCE;
                break;
            case 1:
                result = new AnalyticsResult.Failure(FileTransferFailureReason.CANCELLED);
                break;
            case 3:
                result = new AnalyticsResult.Failure(FileTransferFailureReason.REJECTED);
                break;
            default:
                result = AnalyticsResult.FailureUnknown.INSTANCE;
        }

        // An outgoing transfer goes to userSendFileTransfer, and an incoming one goes to
        // userReceiveFileTransfer with identical arguments.
        if (isOutgoing) {
            ImKt.userSendFileTransfer(insightsService, transferType, FileTransferMethod.IBB, result);
        } else {
            ImKt.userReceiveFileTransfer(insightsService, transferType, FileTransferMethod.IBB, result);
        }
    }
}
