>P1;d1abca_
structureX:1abcA: :A: :A:::0.00:0.00
MKSAY-AKERQLSF------*
>P1;T0999_query
sequence:T0999_query: : : : :::0.00:0.00
MKTAYIAKQRQISFVKSHFS*
>P1;d2defb_
structureX:2defB: :B: :B:::0.00:0.00
-------RQKQVSYIK
GDSHYS*
>P1;T0999_query
sequence:T0999_query: : : : :::0.00:0.00
MKTAYIAKQRQISFVK
--SHFS*
>P1;d3ghia_
structureX:3ghiA: :A: :A:::0.00:0.00
--TAYVAKQKQI--------*
>P1;T0999_query
sequence:T0999_query: : : : :::0.00:0.00
MKTAYIAKQRQISFVKSHFS*
