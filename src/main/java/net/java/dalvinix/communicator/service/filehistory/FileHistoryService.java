package net.java.dalvinix.communicator.service.filehistory;

/**
 * The history of the files transferred in chats. Its members are added as their callers come
 * into the build.
 */
public interface FileHistoryService
{
}
