package com.alnolix.de.jcomm;

/**
 * UdpParameter
 */

class UdpParameters extends IpParameters
{

        /**
	* Constructor
	*
	* @param	active	decide if this is active or passive udp parameter
        */
        public UdpParameters(boolean active)
	{
                // Only the active flag is chosen by the caller; the other IpParameters arguments
                // are fixed for every UDP instance.
                super(active /* active */,
                      false,
                      true,
                      false,
                      0);
	}

	/**
	 * Applies the parameters to a socket
	 *
	 * @param sockfd	socket the parameters are applied to
	 */
	public void applyto(SocketDescriptor sockfd) throws CommException
	{
		super.applyto(sockfd);
	}
}
