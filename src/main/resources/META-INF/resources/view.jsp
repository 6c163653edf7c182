<script>window.location.href = "<%= request.getAttribute("redirectUrl") %>";</script>
