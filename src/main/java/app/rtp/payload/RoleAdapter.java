package app.rtp.payload;

/**
 * Role adapter.
 */
public interface RoleAdapter {

    /**
     * Adapts RTSP request depending on specified role.
     * 
     * @param role
     *            the role
     * @param request
     *            the original RTSP request
     * @return the adapted RTSP request
     */
    RtspRequest adaptRequest(Role role, RtspRequest request);

    /**
     * Adapts RTSP response depending on specified role.
     * 
     * @param role
     *            the role
     * @param response
     *            the original RTSP response
     * @return the adapted RTSP response
     */
    RtspResponse adaptResponse(Role role, RtspResponse response);

    // nested

    enum Role {

        // values

        CLIENT("client"),

        /**
         * Each constant carries a lowercase label that toString returns; parse expects the
         * constant name instead.
         */
        SERVER("server")

        ;

        // static methods

        /**
         * Returns the complete array of role values in the natural order.
         * 
         * @return the array with role values
         */
        public static Role[] allRoles() {
            return values();
        }

        /**
         * Returns the role with the specified constant name.
         * 
         * @param name
         *            the role constant name
         * @return the role
         */
        public static Role parse(final String name) {
            // Throws IllegalArgumentException for unknown names and NullPointerException for null.
            // Matching is case-sensitive against CLIENT or SERVER, not the labels.
            return Enum.valueOf(Role.class, name);
        }

        // fields

        private final String label;

        // initializers

        private Role(final String label) {
            this.label = label;
        }

        // Object override

        @Override
        public String toString() {
            return this.label;
        }

    }

}
