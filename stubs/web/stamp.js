// Placeholder for the maker's stamp.js.
