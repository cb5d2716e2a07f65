package net.java.dalvinix.communicator.service.filehistory;

/**
 * The history of the files transferred in chats.
 */
public interface FileHistoryService
{
}
